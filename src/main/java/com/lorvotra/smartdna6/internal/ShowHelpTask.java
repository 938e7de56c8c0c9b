/*
 * A Runnable whose only action is to call showHelp on the reader's context.
 */
package com.lorvotra.smartdna6.internal;

class ShowHelpTask implements Runnable {
   final CredentialReader reader;

   ShowHelpTask(CredentialReader reader) {
      this.reader = reader;
   }

   public void run() {
      this.reader.context.showHelp();
   }
}
