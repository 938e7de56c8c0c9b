package com.lorvotra.smartdna6.internal;

class CredentialReader$24 implements Runnable {
   final CredentialReader this$0;

   CredentialReader$24(CredentialReader reader) {
      this.this$0 = reader;
   }

   public void run() {
      // Only opens the help screen, with no toast.
      this.this$0.context.showHelp();
   }
}
