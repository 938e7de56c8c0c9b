/*
 * Wraps the app's HTTP traffic to its backend: instance methods post form fields or multipart
 * files through one shared client whose HTTPS certificates are checked against a bundled keystore,
 * while the static OTP helpers build their own client on each call. Every request except the two
 * image downloads goes through resp, which returns the body only for status 200 and otherwise
 * throws, so callers turn failures into null, "timeout", "ERROR", false or 0. Several endpoints
 * are read from default shared preferences, chiefly scanner_mode, which can override the URL a
 * caller passed. Downloaded JSON and files land under Lorvotra/auth on external storage, and the
 * JSON's MD5 is written back to preferences.
 */
package com.lorvotra.smartdna6.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.lorvotra.smartdna6.R;
import com.lorvotra.smartdna6.internal.utils.MD5;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Each instance owns one HttpClient built in its constructor; the static methods never touch it
 * and need only a Context. The shared client pools connections through a thread-safe manager, so
 * several instance calls can run requests at the same time.
 */
public class WebserviceHelper {

	/**
	 * Used by the instance methods only to read default shared preferences; the constructors use
	 * their parameter to load the keystore resource.
	 */
	final Context context;
	/**
	 * Assigned once by either constructor; fetchImageFromS3 declares a local of the same name, so
	 * that method does not use this client.
	 */
	public HttpClient mClient;
	private static final String TAG = "WebserviceHelper";
	/**
	 * Not set by the constructors; each method that reads preferences assigns it first, so no
	 * value carries meaning from one call to the next.
	 */
	private SharedPreferences appPrefs;

	/**
	 * Builds the HTTPS socket factory from a Bouncy Castle keystore stored as a raw resource, so
	 * only servers whose certificate chain ends in one of its certificates are accepted, with the
	 * host name checked browser-style. Any failure is rethrown as AssertionError, an Error rather
	 * than an Exception, so the catch (Exception) blocks elsewhere in this class do not stop it
	 * and a constructor that hits it fails.
	 */
	private static SSLSocketFactory newSslSocketFactory(Context context) {
		try {
			// Get an instance of the Bouncy Castle KeyStore format
			KeyStore trusted = KeyStore.getInstance("BKS");
			// Get the raw resource, which contains the keystore with
			// your trusted certificates (root and any intermediate certs)
			int id=R.raw.demo;
			// API level 17 and above read one keystore resource and older devices another; both
			// are loaded with the same password below, so both files must open with it.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1)
				id=R.raw.demo;
			else
				id=R.raw.demo_v1;
			InputStream in = context.getResources().openRawResource(id);
			try {
				// Initialize the keystore with the provided trusted certificates
				// Also provide the password of the keystore
				trusted.load(in, "<keystore-password>".toCharArray());
			} finally {
				// Closing in finally releases the resource stream even when load throws on a wrong
				// password or a damaged file.
				in.close();
			}
			// Pass the keystore to the SSLSocketFactory. The factory is responsible
			// for the verification of the server certificate.
			SSLSocketFactory sf = new SSLSocketFactory(trusted);
			// Hostname verification from certificate
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			return sf;
		} catch (Exception e) {
			Log.e(TAG, "SSL authentication failed!");
			throw new AssertionError(e);
		}
	}

	/**
	 * Builds the keystore-backed client with fixed defaults: plain HTTP on port 80, HTTPS on 443,
	 * HTTP/1.1 with UTF-8 content, 8192-byte socket buffers and 240 * 1000 = 240000 ms for both
	 * connect and read timeouts. The second constructor repeats these steps with caller-given
	 * timeouts, so a change made here has to be copied there to keep both clients alike.
	 */
	private static HttpClient getNewClient(Context context) {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry
				.register(new Scheme("https", newSslSocketFactory(context), 443));

		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		HttpProtocolParams.setUserAgent(params, "LorvoTra/1.0");

		// Stale checking makes the client probe a pooled connection before reusing it, at a small
		// cost on each request.
		HttpConnectionParams.setStaleCheckingEnabled(params, true);

		// Default connection and socket timeout of 240 seconds.
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		HttpConnectionParams.setConnectionTimeout(params, 240 * 1000);
		HttpConnectionParams.setSoTimeout(params, 240 * 1000);
		// With redirects off, a 3xx answer reaches resp as a non-200 status and is raised as
		// HttpResponseException instead of being followed.
		HttpClientParams.setRedirecting(params, false);

		Log.i(TAG, "socket timeout:" + HttpConnectionParams.getSoTimeout(params));
		Log.i(TAG, "timeout:" + HttpConnectionParams.getConnectionTimeout(params));

		// The thread-safe manager pools connections per route, which lets one client serve
		// requests from several threads.
		HttpClient result = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);

		return result;
	}

	/**
	 * Uses the 240 s defaults from getNewClient for both timeouts.
	 */
	public WebserviceHelper(Context context) {

		this.context = context;
		mClient = getNewClient(context);
	}

	/**
	 * Both timeouts are in milliseconds, as HttpConnectionParams expects, and 0 means wait without
	 * limit.
	 */
	public WebserviceHelper(Context context, int connTimeout, int soTimeout) {

		this.context = context;
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry
				.register(new Scheme("https", newSslSocketFactory(context), 443));

		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		HttpProtocolParams.setUserAgent(params, "LorvoTra/1.0");

		HttpConnectionParams.setStaleCheckingEnabled(params, true);

		HttpConnectionParams.setSocketBufferSize(params, 8192);
		HttpConnectionParams.setConnectionTimeout(params, connTimeout);
		HttpConnectionParams.setSoTimeout(params, soTimeout);
		HttpClientParams.setRedirecting(params, false);

		Log.i(TAG, "socket timeout:" + HttpConnectionParams.getSoTimeout(params));
		Log.i(TAG, "timeout:" + HttpConnectionParams.getConnectionTimeout(params));

		mClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
	}

	/**
	 * Asks the OTP service to send a code to number, passing the first app signature hash with it.
	 * The base address comes from the otp_url preference, and the "NA" default returns 0 at once.
	 * Returns 1 when the body is "otp sent", -1 for "too many requests", and 0 for any other body,
	 * a non-200 status, an empty signature list or a network error. It builds a default
	 * DefaultHttpClient, so HTTPS here is checked against the platform's default certificates
	 * rather than the bundled keystore.
	 */
	public static int sendOtpApi(Context c, String number){

		String url=PreferenceManager.getDefaultSharedPreferences(c).getString("otp_url","NA");
		if(url.equalsIgnoreCase("NA"))
			return 0;

		url+="/otp_gen/";
		int result=0;
		HttpPost httppost=new HttpPost(url);
		List<NameValuePair> params=new ArrayList<NameValuePair>();
		try{
			// With no signatures the list is empty and get(0) throws, which the generic catch
			// turns into the 0 result.
			ArrayList<String> sigList=getAppSignatures(c);
			HttpClient mHttpClient=new DefaultHttpClient();
			params.add(new BasicNameValuePair("phonenumber",number));
			params.add(new BasicNameValuePair("hash",sigList.get(0)));
			httppost.setEntity(new UrlEncodedFormEntity( params ));
			Log.i("Send OTP", httppost.getURI().toString());
			HttpResponse response;
			response = mHttpClient.execute(httppost);

			String httpResponseContent = resp(response);
			Log.i(TAG, "HttpResponse: " + httpResponseContent);
			// The comparison ignores case but not surrounding spaces; resp has already dropped
			// line breaks, so a body of "OTP Sent\n" still matches.
			if(httpResponseContent.compareToIgnoreCase("otp sent")==0)
				return 1;
			else if(httpResponseContent.compareToIgnoreCase("too many requests")==0)
				return -1;
		}
		catch(SSLPeerUnverifiedException spue){
			Log.e(TAG, "SSL Peer Certficate error, ", spue);
		}
		catch (Exception e) {
			Log.e(TAG, "Could not send OTP: " + e.getLocalizedMessage());
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Checks a user-entered code with the service; true only when the body is "true" ignoring
	 * case, false for a missing otp_url, any other body, a non-200 status or an error. Like
	 * sendOtpApi it builds a default client on every call.
	 */
	public static boolean otpMatchApi(Context c,String number, String otp){
		String url=PreferenceManager.getDefaultSharedPreferences(c).getString("otp_url","NA");
		if(url.equalsIgnoreCase("NA"))
			return false;
		boolean result=false;
		// This path uses a hyphen, while the other two OTP paths use underscores.
		url+="/otp-match/";
		HttpPost httppost=new HttpPost(url);
		List<NameValuePair> params=new ArrayList<NameValuePair>();
		try{
			HttpClient mHttpClient=new DefaultHttpClient();
			params.add(new BasicNameValuePair("phonenumber",number));
			params.add(new BasicNameValuePair("otp",otp));
			httppost.setEntity(new UrlEncodedFormEntity( params ));
			Log.i("Match OTP", httppost.getURI().toString());
			HttpResponse response;
			response = mHttpClient.execute(httppost);

			String httpResponseContent = resp(response);
			Log.i(TAG, "HttpResponse: " + httpResponseContent);
			if(httpResponseContent.compareToIgnoreCase("true")==0)
				return true;
		}
		catch(SSLPeerUnverifiedException spue){
			Log.e(TAG, "SSL Peer Certficate error, ", spue);
		}
		catch (Exception e) {
			Log.e(TAG, "Could not match OTP: " + e.getLocalizedMessage());
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Requests another code for number without the signature hash and returns true only for "otp
	 * sent". Unlike the other two OTP calls it uses getNewClient, so it goes through the bundled
	 * keystore and 240 s timeouts, and a keystore failure surfaces as an AssertionError that its
	 * catch blocks do not handle.
	 */
	public static boolean reSendOtpApi(Context c,String number){
		String url=PreferenceManager.getDefaultSharedPreferences(c).getString("otp_url","NA");
		if(url.equalsIgnoreCase("NA"))
			return false;
		boolean result=false;
		url+="/otp_resend/";
		HttpPost httppost=new HttpPost(url);
		List<NameValuePair> params=new ArrayList<NameValuePair>();
		try{
			HttpClient mHttpClient=getNewClient(c);
			params.add(new BasicNameValuePair("phonenumber",number));
			httppost.setEntity(new UrlEncodedFormEntity( params ));
			Log.i("Resend OTP", httppost.getURI().toString());
			HttpResponse response;
			response = mHttpClient.execute(httppost);

			String httpResponseContent = resp(response);
			Log.i(TAG, "HttpResponse: " + httpResponseContent);
			if(httpResponseContent.compareToIgnoreCase("otp sent")==0)
				return true;
		}
		catch(SSLPeerUnverifiedException spue){
			Log.e(TAG, "SSL Peer Certficate error, ", spue);
		}
		catch (Exception e) {
			Log.e(TAG, "Could not resend OTP: " + e.getLocalizedMessage());
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns one hash per signing certificate of this package, in the order the package manager
	 * lists them. An unknown package name is logged and yields an empty list, never null.
	 */
	public static ArrayList<String> getAppSignatures(Context mcontext) {
		ArrayList<String> appCodes = new ArrayList<String>();

		try {
			// Get all package signatures for the current package
			String packageName = mcontext.getPackageName();
			PackageManager packageManager = mcontext.getPackageManager();
			Signature[] signatures = packageManager.getPackageInfo(packageName,
					PackageManager.GET_SIGNATURES).signatures;

			// For each signature create a compatible hash
			for (Signature signature : signatures) {
				String hash = hash(packageName, signature.toCharsString());
				// hash returns null only when SHA-256 is unavailable; such entries are skipped, so
				// the list can be shorter than the signature array.
				if (hash != null) {
					appCodes.add(String.format("%s", hash));
					Log.e("WebserviceHelper","AppSignature: "+String.format("%s", hash));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("WebserviceHelper", "Unable to find package to obtain hash.", e);
		}
		return appCodes;
	}

	private static final String HASH_TYPE = "SHA-256";
	/**
	 * Nine digest bytes are 72 bits, which Base64 encodes as exactly 12 characters with no padding
	 * needed.
	 */
	public static final int NUM_HASHED_BYTES = 9;
	/**
	 * Keeping 11 of those 12 characters keeps 66 bits and drops the last 6.
	 */
	public static final int NUM_BASE64_CHAR = 11;
	/**
	 * Digests "packageName signature", joined by one space, as UTF-8 with SHA-256, keeps the first
	 * 9 of the 32 digest bytes, encodes them as unpadded single-line Base64 and truncates to 11
	 * characters. Changing the separator, the charset or either length changes every hash that
	 * sendOtpApi sends.
	 */
	private static String hash(String packageName, String signature) {
		String appInfo = packageName + " " + signature;
		try {
			MessageDigest messageDigest = MessageDigest.getInstance(HASH_TYPE);
			messageDigest.update(appInfo.getBytes(StandardCharsets.UTF_8));
			byte[] hashSignature = Arrays.copyOfRange(messageDigest.digest(), 0, NUM_HASHED_BYTES);
			String base64Hash = Base64.encodeToString(hashSignature, Base64.NO_PADDING | Base64.NO_WRAP);
			base64Hash = base64Hash.substring(0, NUM_BASE64_CHAR);
			Log.d("WebserviceHelper", String.format("pkg: %s -- hash: %s", packageName, base64Hash));

			return base64Hash;
		} catch (NoSuchAlgorithmException e) {
			Log.e("WebserviceHelper", "hash:NoSuchAlgorithm", e);
		}
		return null;
	}

	/**
	 * Posts username and password as form fields through the shared client and returns the body. A
	 * non-200 status or network error returns null, and an SSLPeerUnverifiedException is logged
	 * and also ends in null because nothing was assigned.
	 */
	public String loginToUrl(String url, String username, String password) {
		Log.d(TAG, "login in to url:" + url);

		HttpPost httppost = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String httpResponseContent = null;

		try {

			params.add(new BasicNameValuePair("username", username));
			params.add(new BasicNameValuePair("password", password));

			httppost.setEntity(new UrlEncodedFormEntity( params ));
			Log.i("LOGIN", httppost.getURI().toString());
			HttpResponse response;
			response = mClient.execute(httppost);

			httpResponseContent = resp(response);
			Log.i(TAG, "HttpResponse: " + httpResponseContent);
		}
		catch(SSLPeerUnverifiedException spue){
			Log.e(TAG, "SSL Peer Certficate error, ", spue);
		}
		catch (Exception e) {
			Log.e(TAG, "Could not login: " + e.getLocalizedMessage());
			e.printStackTrace();
			return null;
		}

		return httpResponseContent;
	}

	/**
	 * Turns a response into its body text. For status 200 it reads the entity line by line and
	 * joins the lines with no separator, so "a\nb" comes back as "ab". For any other status it
	 * copies the body to a fixed file on external storage, releases the entity and throws
	 * HttpResponseException carrying the code and reason phrase. A response with no entity ends in
	 * NullPointerException, which the throws clause lists.
	 */
	private static String resp(HttpResponse response) throws HttpResponseException, IOException, NullPointerException{

		HttpEntity entity = response.getEntity();
		Log.i(TAG, "Status content " + response.getStatusLine().getStatusCode() + " Check with = " + HttpStatus.SC_OK);

		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			File targetFile = new File("/sdcard/Lorvotra/responseOutput");
			OutputStream os = new FileOutputStream(targetFile);
			try {
				entity.writeTo(os);
			} finally {
				os.close();
			}
			// consumeContent finishes the entity so the connection manager can reuse the
			// connection after an error status.
			entity.consumeContent();
			throw new HttpResponseException(response.getStatusLine()
					.getStatusCode(), response.getStatusLine().getReasonPhrase());
		}

		InputStream instream = entity.getContent();
		StringBuilder sb = new StringBuilder();
		try {
			// With no charset given, InputStreamReader uses the platform default, which is UTF-8
			// on Android.
			BufferedReader reader = new BufferedReader(new InputStreamReader(instream),
					8192);

			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} finally {
			// Closing the content stream also lets the pooled connection be returned for the next
			// request.
			if (instream != null) {
				try {
					instream.close();
				} catch (IOException e) {
					Log.e(TAG, "Could not close stream", e);
				}
			}
		}
		return sb.toString();

	}

	/**
	 * Saves fetched JSON as Lorvotra/auth/dep_list.json on external storage, creating the folder
	 * when missing and replacing old content, then records the file's MD5 under json_MD5 in
	 * default preferences. The writer is closed before the digest is taken, so the MD5 covers
	 * every written byte. An IOException is only logged and the method returns normally, leaving
	 * json_MD5 at its previous value.
	 */
	private void writeToFile(String data) {

		String directoryOut= Environment.getExternalStorageDirectory().getAbsolutePath()
				+File.separator+"Lorvotra"
				+File.separator+"auth";
		File checkWorkingDir=new File(directoryOut);

		if(!checkWorkingDir.isDirectory())
		{
			new File(directoryOut).mkdirs();
			Log.i(TAG,"Crating work directory");
		}
		File file = new File(directoryOut, "dep_list.json");
		try {
			// createNewFile does nothing when the file exists; the FileOutputStream then truncates
			// it to zero length.
			file.createNewFile();
			FileOutputStream fOut = new FileOutputStream(file);
			OutputStreamWriter myOutWriter =
					new OutputStreamWriter(fOut);
			myOutWriter.append(data);

			myOutWriter.close();

			fOut.flush();
			fOut.close();
			appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = appPrefs.edit();
			// commit writes the preference synchronously on the calling thread.
			editor.putString("json_MD5", MD5.calculateMD5( new File(directoryOut+"/dep_list.json") ) ).commit();

		} catch (IOException e) {
			Log.e("Exception", "File write failed: " + e.toString());
		}

	}

	/**
	 * Streams the entity body into Lorvotra/auth/filename in 1024-byte chunks and returns true
	 * only after reaching end of stream. The status code is not examined, so an error response's
	 * body is saved the same way. Both streams are closed in finally on every path, and any
	 * IOException or IllegalStateException gives false.
	 */
	private boolean saveFile(HttpResponse response, String filename) {
		HttpEntity entity = null;
		InputStream is = null;
		FileOutputStream fout= null;
		try {

			entity = response.getEntity();
			int len = 0;
			is = entity.getContent(); // get the input stream

			byte b[] = new byte[1024];
			String directoryOut=Environment.getExternalStorageDirectory().getAbsolutePath()
					+ File.separator + "Lorvotra"+ File.separator+"auth";
			File checkWorkingDir=new File(directoryOut);

			if(!checkWorkingDir.isDirectory())
			{
				new File(directoryOut).mkdirs();
				Log.i(TAG,"Crating work directory");
			}

			File targetFile = new File(directoryOut + File.separator +filename);
			String basePath = checkWorkingDir.getCanonicalPath() + File.separator;
			// Canonical paths resolve ".." and links, so a name such as "../x.png" maps outside
			// auth and is refused with IOException, giving false; the trailing separator on
			// basePath stops a sibling folder such as "authx" from passing the prefix test.
			if (!targetFile.getCanonicalPath().startsWith(basePath)) {
				throw new IOException("Invalid file name: " + filename);
			}

			fout= new FileOutputStream(targetFile);

			while ((len = is.read(b)) != -1) { // read from stream
				fout.write(b, 0, len); // write to file
			}
			return true;

		}catch(IllegalStateException ise){
			ise.printStackTrace();
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
		finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;

	}

	/**
	 * Sends a POST with no body through the shared client and hands the response to saveFile; any
	 * exception or failed save gives false.
	 */
	public boolean fetchImageFromURL(String url, String filename)  {

		HttpPost httppost = new HttpPost(url);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		HttpResponse response;
		boolean isSaved = false;
		try {
			String base = "<username>:<password>";
			String auth = "Basic "+Base64.encodeToString(base.getBytes(), Base64.NO_WRAP);

			response = mClient.execute(httppost);
			isSaved = saveFile(response,filename);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSaved;
	}

	/**
	 * Sends a GET through a default client built for this call, so the shared client's keystore
	 * and timeouts do not apply, and saves the body with saveFile. A read timeout is logged and
	 * returns false, the same result as any other failure.
	 */
	public boolean fetchImageFromS3(String url, String filename)  {

		HttpGet httpget = new HttpGet(url);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		HttpResponse response;
		boolean isSaved = false;
		try {
			// This local hides the field of the same name.
			HttpClient mClient = new DefaultHttpClient();
			response = mClient.execute(httpget);
			isSaved = saveFile(response,filename);
		}
		catch (SocketTimeoutException ste) {
			isSaved = false;
			Log.e(TAG, "Network timeout ", ste);
			return isSaved;
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return isSaved;
	}

	/**
	 * Downloads JSON with a client built for this call using 10000 ms connect and read timeouts,
	 * saves it through writeToFile and returns it. Each SocketTimeoutException retries by
	 * recursion with one retry fewer; with retries = 2, a server that never answers is tried three
	 * times before "timeout" is returned. Any other failure, a non-200 status included, returns
	 * null and writes no file.
	 */
	public String fetchJsonFromS3(String url, int retries)  {

		HttpGet httpget = new HttpGet(url);

		HttpResponse response;
		String json = null;
		try {
			HttpParams httpParams = new BasicHttpParams();
			int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) // in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
			DefaultHttpClient mHttpClient = new DefaultHttpClient(httpParams);

			response = mHttpClient.execute(httpget);

			json = resp(response);
			writeToFile(json);

		} catch (SocketTimeoutException ste) {
			Log.e(TAG, "Network timeout ", ste);
			if(retries>0)
				return fetchJsonFromS3(url,retries-1);
			else
				return "timeout";
		} catch (Exception e) {
			e.printStackTrace();
			json = null;
		}
		return json;
	}

	/**
	 * Follows fetchJsonFromS3 but POSTs through the shared client with its longer timeouts and
	 * does not retry: a read timeout returns "timeout" at once, other errors return null.
	 */
	public String fetchJsonFromUrl(String url)  {

		HttpPost httppost = new HttpPost(url);

		HttpResponse response;
		String json = null;
		try {
			String base = "<username>:<password>";
			String auth = "Basic "+Base64.encodeToString(base.getBytes(), Base64.NO_WRAP);

			response = mClient.execute(httppost);

			json = resp(response);
			writeToFile(json);

		} catch (SocketTimeoutException ste) {
			Log.e(TAG, "Network timeout ", ste);
			return "timeout";
		} catch (Exception e) {
			e.printStackTrace();
			json = null;
		}
		return json;
	}

	/**
	 * Posts the credentials, asset code and ORR status as form fields, the status under the key
	 * orrStatus, and returns the body, or null on any failure.
	 */
	public String sendOrrDataToUrl(String url,
									 String asset_code,
									 String orr_status,
								   	 String username,
								   	 String password) {

		Log.d(TAG, "registering to url:" + url + " " + asset_code);

		HttpPost httppost = new HttpPost(url);

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		HttpResponse response;
		String httpResponseContent = null;
		try {
			Log.i(TAG, "asset_code: " + asset_code);

			params.add(new BasicNameValuePair("username", username));
			params.add(new BasicNameValuePair("password", password));
			params.add(new BasicNameValuePair("asset_code", asset_code));
			params.add(new BasicNameValuePair("orrStatus", orr_status));


			httppost.setEntity(new UrlEncodedFormEntity( params ));
			response = mClient.execute(httppost);

			httpResponseContent = resp(response);
			Log.i(TAG, "HttpResponse: " + httpResponseContent);
		} catch (Exception e) {
			Log.e(TAG, "Could not register, ", e);
		}

		return httpResponseContent;
	}

	/**
	 * Posts credentials, asset code, operator and location and returns the body or null. Its
	 * arguments put username and password before asset_code, unlike sendOrrDataToUrl, so
	 * positional callers must match this order.
	 */
	public String sendAnomalyDataToUrl(String url,
									   String username,
								   	   String password,
									   String asset_code,
									   String operator,
									   String location) {

		Log.d(TAG, "registering to url:" + url + " " + asset_code);

		HttpPost httppost = new HttpPost(url);

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		HttpResponse response;
		String httpResponseContent = null;
		try {
			Log.i(TAG, "asset_code: " + asset_code);

			params.add(new BasicNameValuePair("username", username));
			params.add(new BasicNameValuePair("password", password));
			params.add(new BasicNameValuePair("asset_code", asset_code));
			params.add(new BasicNameValuePair("operator", operator));
			params.add(new BasicNameValuePair("location", location));


			httppost.setEntity(new UrlEncodedFormEntity( params ));
			response = mClient.execute(httppost);

			httpResponseContent = resp(response);
			Log.i(TAG, "HttpResponse: " + httpResponseContent);
		} catch (Exception e) {
			Log.e(TAG, "Could not register, ", e);
		}

		return httpResponseContent;
	}

	/**
	 * Posts lookup fields and returns the server body. The caller's url is used only when
	 * scanner_mode is neither track_trace nor pre_packaging; those two modes replace it with the
	 * stored url preference plus a fixed path. A read timeout returns "timeout" and any other
	 * failure returns null, so callers can tell the two apart.
	 */
	public String fetchDataFromUrl(String url,
								   String username,
								   String password,
								   String asset_code,
								   String company_name,
								   String dispatchMode) {

		appPrefs=PreferenceManager.getDefaultSharedPreferences(context);
		// scanner_mode holds a single value, so at most one of these two overrides applies;
		// "regular" is the default when the key is absent.
		if(appPrefs.getString("scanner_mode", "regular").equals("track_trace"))
			url=appPrefs.getString("url", null)+"/fetch_track_trace/";

		if(appPrefs.getString("scanner_mode", "regular").equals("pre_packaging"))
			url=appPrefs.getString("url", null)+"/fetch_pre_packaging/";

		Log.d(TAG, "fetching in to url:" + url + " " + asset_code);

		HttpPost httppost = new HttpPost(url);

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		HttpResponse response;
		String httpResponseContent = null;

		try {
			params.add(new BasicNameValuePair("username", username));
			params.add(new BasicNameValuePair("password", password));
			params.add(new BasicNameValuePair("asset_code", asset_code));
			params.add(new BasicNameValuePair("company_name", company_name));
			params.add(new BasicNameValuePair("dispatch_mode", dispatchMode));

			Log.i(TAG, "Data posted:" +username+asset_code+company_name);

			httppost.setEntity(new UrlEncodedFormEntity( params ));
			response = mClient.execute(httppost);

			httpResponseContent = resp(response);
			Log.i(TAG, "HttpResponse: " + httpResponseContent);


			if (httpResponseContent.startsWith("none")) {
				return httpResponseContent;
			}

		} catch (SocketTimeoutException ste) {
			Log.e(TAG, "Network timeout, ", ste);
			return "timeout";
		} catch (Exception e) {
			Log.e(TAG, "Could not fetch, ", e);
			e.printStackTrace();
			return null;
		}

		return httpResponseContent;
	}

	/**
	 * Posts the bitmask to the bitmask_reg path under the smartdna_prod_url preference through the
	 * shared client, returning the body or null on any failure.
	 */
	public String registerBitmask(String shared_bitmask){
		appPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		String url=appPrefs.getString("smartdna_prod_url", null)+"/bitmask_reg/";

		HttpPost httppost = new HttpPost(url);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		HttpResponse response;
		try{
			params.add(new BasicNameValuePair("sharedbitmask", shared_bitmask));
			Log.d("WebserviceHelper", "sharedbitmask 1  " +shared_bitmask );


			httppost.setEntity( new UrlEncodedFormEntity( params ) );
			response = mClient.execute(httppost);

			String httpResponseContent = resp(response);
			Log.i(TAG, "HttpResponse: " + httpResponseContent);
			return httpResponseContent;
		} catch(Exception e){
			Log.e(TAG, "Could not send data, ", e);
		}
		return null;
	}

	/**
	 * Sends one scan record as a single form POST and returns the body, or null on failure. In
	 * pre_packaging mode the url argument is replaced by the stored url preference plus a fixed
	 * path. Numbers are sent as String.valueOf text, so 0.5 becomes "0.5" and scan_time is written
	 * out in full digits.
	 */
	public String registerDataToUrl(String url,
			String asset_code,
			long scan_time,
			String credential,
			String color_profile,
			int orrcredential,
			double d1,
			double d2,
			double d3,
			double h1,
			double h2,
			double h3,
			double angle,
			String status,
			String operator,
			String location,
			String scan_auth,
			String password,
			String bit_mask,
			String productDetails,
			String email_id,
			String company_name,
			String nfc_data,
			String nfc_id,
			// copy_proof
			String copy_proof, double j1, double j2, double j3) {

		Log.d(TAG, "registering to url:" + url + " " + asset_code);
		appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		if(appPrefs.getString("scanner_mode", "regular").equals("pre_packaging"))
			 url=appPrefs.getString("url", null)+"/pre_packaging_verification/";

		HttpPost httppost = new HttpPost(url);

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		HttpResponse response;

		try {
			Log.i(TAG, "asset_code: " + asset_code);
			params.add(new BasicNameValuePair("asset_code", asset_code));
			Log.i(TAG, "scan_time: " + String.valueOf(scan_time));
			params.add(new BasicNameValuePair("scan_time", String.valueOf(scan_time)));
			Log.i(TAG, "credential: " + credential);
			params.add(new BasicNameValuePair("credential", credential));
			Log.i(TAG, "orrcredential: " +String.valueOf(orrcredential));
			params.add(new BasicNameValuePair("orrcredential", String.valueOf(orrcredential)));
			Log.i(TAG, "color_profile: " + color_profile);
			params.add(new BasicNameValuePair("color_profile", color_profile));
			Log.i(TAG, "d1: " + String.valueOf(d1));
			params.add(new BasicNameValuePair("d1", String.valueOf(d1)));
			Log.i(TAG, "d2: " + String.valueOf(d2));
			params.add(new BasicNameValuePair("d2", String.valueOf(d2)));
			Log.i(TAG, "d3: " + String.valueOf(d3));
			params.add(new BasicNameValuePair("d3", String.valueOf(d3)));
			Log.i(TAG, "h1: " + String.valueOf(h1));
			params.add(new BasicNameValuePair("h1", String.valueOf(h1)));
			Log.i(TAG, "h2: " + String.valueOf(h2));
			params.add(new BasicNameValuePair("h2", String.valueOf(h2)));
			Log.i(TAG, "h3: " + String.valueOf(h3));
			params.add(new BasicNameValuePair("h3", String.valueOf(h3)));
			Log.i(TAG, "angle: " + String.valueOf(angle));
			params.add(new BasicNameValuePair("angle", String.valueOf(angle)));
			Log.i(TAG, "status: " + status);
			params.add(new BasicNameValuePair("status", status));
			Log.i(TAG, "operator: " + operator);
			params.add(new BasicNameValuePair("operator", operator));
			Log.i(TAG, "location: " + location);
			params.add(new BasicNameValuePair("location", location));
			Log.i(TAG, "scan_auth: " + scan_auth);
			params.add(new BasicNameValuePair("scan_auth", scan_auth));
			Log.i(TAG, "username: " + operator);
			// The username form field carries operator; this method takes no separate username
			// argument.
			params.add(new BasicNameValuePair("username", operator));
			Log.i(TAG, "password: ***");
			params.add(new BasicNameValuePair("password", password));
			Log.i(TAG, "bit_mask: " + bit_mask);
			params.add(new BasicNameValuePair("bit_mask", bit_mask));
			Log.i(TAG, "productDetails: " + productDetails);
			params.add(new BasicNameValuePair("productDetails", productDetails));
			Log.i(TAG, "email_id: " + email_id);
			params.add(new BasicNameValuePair("email_id", email_id));
			Log.i(TAG, "company_name: " + company_name);
			params.add(new BasicNameValuePair("company_name", company_name));
			// Null or empty NFC values are sent as "NA", so both NFC keys are present in every
			// request.
			if (nfc_data != null && !nfc_data.isEmpty()) {
				Log.i(TAG, "nfc_data: " + nfc_data);
				params.add(new BasicNameValuePair("nfc_data", nfc_data));
			} else {
				Log.i(TAG, "nfc_data: " + "NA");
				params.add(new BasicNameValuePair("nfc_data", "NA"));
			}
			if(nfc_id != null && !nfc_id.isEmpty()) {
				Log.i(TAG, "nfc_id: " + nfc_id);
				params.add(new BasicNameValuePair("nfc_id", nfc_id));
			} else {
				Log.i(TAG, "nfc_id: " + "NA");
				params.add(new BasicNameValuePair("nfc_id", "NA"));
			}
			// A missing copy_proof is sent as an empty string rather than "NA".
			if(copy_proof!=null && !copy_proof.isEmpty()) {
				Log.i(TAG, "copy_proof: " + copy_proof);
				params.add(new BasicNameValuePair("copy_proof", copy_proof));
			} else {
				Log.i(TAG, "copy_proof: " + copy_proof);
				params.add(new BasicNameValuePair("copy_proof", ""));
			}
			Log.i(TAG, "j1: " + String.valueOf(j1));
			params.add(new BasicNameValuePair("j1", String.valueOf(j1)));
			Log.i(TAG, "j2: " + String.valueOf(j2));
			params.add(new BasicNameValuePair("j2", String.valueOf(j2)));
			Log.i(TAG, "j3: " + String.valueOf(j3));
			params.add(new BasicNameValuePair("j3", String.valueOf(j3)));

			httppost.setEntity( new UrlEncodedFormEntity( params ) );
			response = mClient.execute(httppost);

			String httpResponseContent = resp(response);
			Log.i(TAG, "HttpResponse: " + httpResponseContent);
			return httpResponseContent;
		} catch (Exception e) {
			Log.e(TAG, "Could not register, ", e);
		}

		return null;
	}

	/**
	 * Hex-formats at most the first 8 bytes with no zero padding, so a byte under 16 gives one
	 * digit: {0x0A, 0xFF} becomes "aff". A negative byte prints as its unsigned two-digit value.
	 * Because digit counts vary, this output is not the input format fromHexString expects.
	 */
	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < (8 > bytes.length ? bytes.length : 8); i++) {
			sb.append(String.format("%x", bytes[i]));
		}
		return sb.toString();
	}

	/**
	 * Reads two hex digits at a time and appends each value as one char, so "4142" gives "AB". The
	 * length must be even: an odd trailing digit makes substring throw
	 * StringIndexOutOfBoundsException, and a non-hex pair throws NumberFormatException.
	 */
	public static String fromHexString( String str ) {
		StringBuilder out = new StringBuilder();
		for( int i=0; i< str.length(); i +=2) {
			String s = str.substring(i, i+2);
			int c = Integer.parseInt(s, 16);
			out.append((char)c);
		}
		return out.toString();
	}


	/**
	 * Uploads the image at mediaPath as a multipart POST, the file under "myfile" typed
	 * image/jpeg, together with the credentials. mediaType picks the endpoint: "signature" and
	 * "orr" have their own paths, while "postmortem" and any other value use the postmortem path.
	 * Returns the body, "FNFE" for a FileNotFoundException, or "ERROR" for any other exception, a
	 * non-200 status included.
	 */
	public String uploadFile(String username, String password, String mediaPath,String mediaType, String baseUrl) {
		String registerUrl = baseUrl + "/upload_postmortem_image/";
		// A null mediaType throws here, before the try, and reaches the caller.
		if(mediaType.equals("postmortem")){
			registerUrl = baseUrl + "/upload_postmortem_image/";
		}
		else if (mediaType.equals("signature")){
			registerUrl = baseUrl + "/upload_image/";
		}
		else if (mediaType.equals("orr")){
			registerUrl = baseUrl + "/upload_orr_image/";
		}

		try
		{
			File sourceFile = new File(mediaPath);
			Log.e("SmartDNA", "Starting upload...");
			HttpPost post = new HttpPost(registerUrl);
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			// The file is read when execute writes the entity, which is where a missing file
			// raises FileNotFoundException.
			builder.addBinaryBody("myfile", sourceFile, ContentType.create("image/jpeg"), sourceFile.getName());
			builder.addPart("user", new StringBody("User", ContentType.TEXT_PLAIN));
			builder.addTextBody("username",username);
			builder.addTextBody("password", password);
			post.setEntity(builder.build());
			HttpResponse response = mClient.execute(post);

			String httpResponseContent = resp(response);
			Log.i(TAG, "HttpResponse: " + httpResponseContent);
			return httpResponseContent;
		}

		catch(FileNotFoundException fne){
			return "FNFE";
		}
		catch(Exception e){
			Log.e("Debug","error: " + e.getMessage(), e);
			return  "ERROR";
		}
	}

	/**
	 * Uploads the JSON file under "json_file" with credentials, scanner_mode and scan_auth,
	 * returning the body or "ERROR". The endpoint follows the stored scanner_mode preference, not
	 * the scanner_mode argument, which is only sent as a text field; pre_packaging switches to its
	 * own register path.
	 */
	public String uploadJSON(String username, String password, String scanner_mode, String mediaPath, String scan_auth,String baseUrl) {
		String registerUrl = baseUrl + "/json_register/";
		appPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		if(appPrefs.getString("scanner_mode", "regular").equals("pre_packaging"))
			registerUrl = baseUrl + "/pre_packaging_register/";

		File sourceFile = new File(mediaPath);
		try
		{
			Log.e("SmartDNA", "Starting upload...");
			HttpPost post = new HttpPost(registerUrl);
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.addBinaryBody("json_file", sourceFile, ContentType.create("application/json"), sourceFile.getName());
			builder.addPart("user", new StringBody("User", ContentType.TEXT_PLAIN));
			builder.addTextBody("username",username);
			builder.addTextBody("password", password);
			builder.addTextBody("scanner_mode",scanner_mode);
			builder.addTextBody("scan_auth",scan_auth);
			post.setEntity(builder.build());
			HttpResponse response = mClient.execute(post);
			String httpResponseContent = resp(response);
			Log.i(TAG, "HttpResponse: " + httpResponseContent);
			return httpResponseContent;
		}

		catch(Exception e){
			Log.e("Debug","error: " + e.getMessage(), e);
			return  "ERROR";
		}
	}

	/**
	 * Uploads scan records under "scan_records" to the fixed track_trace_register path with
	 * credentials, email and company name; returns the body, or "ERROR" on any failure, a non-200
	 * status included.
	 */
	public String uploadTrackTraceJSON(String username, String password,  String company_name, String mediaPath, String scan_auth,String baseUrl,String email_id) {
		String registerUrl = baseUrl + "/track_trace_register/";

		File sourceFile = new File(mediaPath);
		try
		{
			Log.e("SmartDNA", "company "+company_name);
			Log.e("SmartDNA", "Starting upload...");
			HttpPost post = new HttpPost(registerUrl);
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.addBinaryBody("scan_records", sourceFile, ContentType.create("application/json"), sourceFile.getName());
			builder.addPart("user", new StringBody("User", ContentType.TEXT_PLAIN));
			builder.addTextBody("username",username);
			builder.addTextBody("password", password);
			builder.addTextBody("email_id",email_id);
			builder.addTextBody("company_name",company_name);
			builder.addTextBody("scan_auth",scan_auth);
			post.setEntity(builder.build());
			HttpResponse response = mClient.execute(post);
			String httpResponseContent = resp(response);
			Log.i(TAG, "HttpResponse: " + httpResponseContent);
			return httpResponseContent;
		}

		catch(Exception e){
			Log.e("Debug","error: " + e.getMessage(), e);
			return  "ERROR";
		}
	}
}
