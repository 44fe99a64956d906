/*
 * Sends one HTTPS request to the app's backend and returns a map whose "json" entry holds either
 * the server's parsed JSON reply or a success/message object. The shorter overloads supply a JSON
 * content type and the 20-second timeout, then hand off to the seven-argument callServer. That
 * method builds the URL from the singleton's backend address, sets headers, writes the body and
 * branches on the status code and the response content type. PDF, APK, MP4, JPEG and PNG replies
 * are streamed into folders under the app's files directory; unquote cleans the header's file name
 * and ensureInsideFolder checks each target path. A timeout or unknown host restarts the network
 * and retries once through the count argument, and any other exception becomes a "Server request
 * error" result instead of being thrown.
 */
package com.dalnovex.visitme.android.checkinterminal.services;

import android.content.Context;
import android.util.Log;

import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.NetworkManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Has no instance fields, so every piece of per-request state lives in locals of the
 * seven-argument callServer.
 */
public class HttpRequestsCallHttpsURLConnection implements HttpRequestsCall {

	/**
	 * In seconds; it is multiplied by 1000 before being passed as the connect and read timeouts.
	 */
	public static final int DEFAULT_TIMEOUT = 20;

	/**
	 * Uses a JSON UTF-8 content type and DEFAULT_TIMEOUT; the content type header is only set for
	 * non-GET methods.
	 */
	@Override
	public HashMap<String, Object> callServer(String serviceUrl,
			JSONObject json, String method, Context targetContext)
			 {
		return callServer(serviceUrl, json, method, targetContext,
				"application/json; charset=UTF-8", DEFAULT_TIMEOUT);
	}

	/**
	 * Same as above but with a caller-chosen content type, still with DEFAULT_TIMEOUT.
	 */
	@Override
	public HashMap<String, Object> callServer(String serviceUrl,
			JSONObject json, String method, Context targetContext, String contentType)
			 {
		return callServer(serviceUrl, json, method, targetContext,
				contentType, DEFAULT_TIMEOUT);
	}
	
	/**
	 * Starts the retry counter at 0, so a timeout or unknown host on this call gets exactly one
	 * retry after a network restart.
	 */
	@Override
	public HashMap<String, Object> callServer(String serviceUrl,
			JSONObject json, String method, Context targetContext, String contentType,
			int timeOut)
			 {		
		return callServer(serviceUrl, json, method, targetContext,
				contentType, timeOut, 0);	
		
	}

	/**
	 * count is the number of retries already made, and only 0 allows another. The "success" key is
	 * written only by the download and error branches; a plain JSON reply is stored exactly as the
	 * server sent it.
	 */
	public HashMap<String, Object> callServer(String serviceUrl,
			JSONObject json, String method, Context targetContext,
			String contentType, int timeOut, int count) {

		HashMap<String, Object> result = new HashMap<String, Object>();
		JSONObject responseJSON = new JSONObject();
		InputStream is = null;

		try {

			URL url;
			// Paths containing "authentication" are built on the no-session backend address, and
			// the same test later keeps the X-API-Key header off these calls.
			if (serviceUrl.contains("authentication")) {
				url = new URL(ApplicationSingelton.getInstance()
						.getBackendUrlNoSession(targetContext)
						+ serviceUrl);
			} else {
				url = new URL(ApplicationSingelton.getInstance().getBackendUrl(
						targetContext)
						+ serviceUrl);
			}

			HttpsURLConnection connection = null;
				connection = (HttpsURLConnection) url.openConnection();
				// Asks the server to close the connection after this response instead of keeping
				// it alive.
				connection.setRequestProperty("connection", "close");
				connection.setInstanceFollowRedirects(true);
				// A GET request leaves doOutput false and the method at its default of GET, so no
				// body or Content-Type is sent; any other method is upper-cased and gets a body
				// written after connect.
				boolean isget = method.toUpperCase().equals("GET");

				if (!isget) {
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", contentType);
					connection.setRequestMethod(method.toUpperCase());
				}

				// The X-API-Key token goes on every call except those whose path contains
				// "authentication" or "device/register".
				if (!serviceUrl.contains("authentication")) {
					if (!serviceUrl.contains("device/register")) {
						// add access token here
						connection
								.setRequestProperty("X-API-Key", ApplicationSingelton.getInstance().getAuthToken(targetContext));
					}
				}
				connection.setRequestProperty("WEBSERIVCE_VERSION", "V1.1.170");
				connection.setRequestProperty("CLIENT_VERSION", "ANDROID:"+ApplicationSingelton.getManifestVersion(targetContext));
				// A zero timeout falls back to 20 seconds instead of meaning no timeout.
				if(timeOut==0){
					timeOut = 20;
				}
				// The connect and read timeouts are set, in milliseconds. For example, 20 becomes 20000.
				connection.setConnectTimeout(timeOut*1000);
				connection.setReadTimeout(timeOut*1000);

				// Headers, method, doOutput and timeouts must all be set before this call, because
				// a connected HttpURLConnection refuses further changes to them.
				connection.connect();
				String outputString = "";

				// A null or empty json gives an empty body, so a non-GET request is still sent,
				// with a zero-length payload.
				if (json != null) {
					if (json.length() > 0) {
						outputString = json.toString();

					}
				}

				if (connection.getDoOutput()) {
					OutputStreamWriter out = new OutputStreamWriter(
							connection.getOutputStream());
					out.write(outputString);
					out.flush();
					out.close();
				}

				// Reading the status waits for the reply; three outcomes follow: 200, 403, and
				// every other code.
				int statusCode = connection.getResponseCode();

				if (statusCode == HttpURLConnection.HTTP_OK) {

					String contentTypeResp = connection.getContentType();

					// The response Content-Type is compared exactly, so a value carrying
					// parameters such as a charset suffix matches none of the file types and goes
					// to the JSON branch.
					if (contentTypeResp.equals("application/pdf")) {
						String filename = "";
						String disposition = connection
								.getHeaderField("Content-Disposition");
						int contentLength = connection.getContentLength();

						// Without a filename= part the name stays empty, so filePath names the
						// folder itself; ensureInsideFolder then throws an IOException, and the
						// result is the "Server request error" reply.
						if (disposition != null) {
							// extracts file name from header field
							int index = disposition.indexOf("filename=");
							int total_length = disposition.length();
							// Skips "filename=" (9 chars) and drops the surrounding quotes when
							// present. For example, with attachment; filename="badge.pdf", index
							// is 12, so the substring runs from 21 to 32 and gives badge.pdf.
							if (index > 0) {
								filename = unquote(disposition.substring(index + 9, total_length));
							}
						} else {
							filename = "";
						}

						is = connection.getInputStream();
						File dalnovexBadgeFolder = new File(
								targetContext.getFilesDir(), "dalnovex_badges");

						if (!dalnovexBadgeFolder.exists()) {
							dalnovexBadgeFolder.mkdirs();
						}

						// create an instance of fileoutputstream
						String filePath = dalnovexBadgeFolder.getAbsolutePath()+File.separator+filename;
						// Runs before the FileOutputStream is created, so a header name that
						// resolves outside the badge folder is refused before any file is opened.
						ensureInsideFolder(dalnovexBadgeFolder, filePath);
						FileOutputStream fos = new FileOutputStream(
								filePath);

						try {
							byte[] buffer = new byte[4096];

							int n = - 1;

							// Copies in 4 KB chunks until read returns -1; the finally closes both
							// streams even when a write fails.
							while ((n = is.read(buffer)) != -1) {
								if (n > 0) {
									fos.write(buffer, 0, n);
								}
							}
						} finally {
							fos.close();
							is.close();
						}

						android.util.Log.i("Server get File", "File downloaded");
						responseJSON.put("success", true);
						responseJSON.put("file_path", filePath);
						responseJSON.put("message", "File downloaded");
					} else if (contentTypeResp
							.equals("application/vnd.android.package-archive")) {
						// APK downloads default to dalnovex.apk, so here a missing
						// Content-Disposition, or one without filename=, still yields a usable
						// path in apk_files.
						String filename = "dalnovex.apk";
						String disposition = connection
								.getHeaderField("Content-Disposition");
						int contentLength = connection.getContentLength();

						if (disposition != null) {
							// extracts file name from header field
							int index = disposition.indexOf("filename=");
							int total_length = disposition.length();
							if (index > 0) {
								filename = unquote(disposition.substring(index + 9, total_length));
							}
						} else {
							filename = "dalnovex.apk";
						}

						is = connection.getInputStream();
						File dalnovexBadgeFolder = new File(
								targetContext.getFilesDir(), "apk_files");

						if (!dalnovexBadgeFolder.exists()) {
							dalnovexBadgeFolder.mkdirs();
						}

						// create an instance of fileoutputstream
						String filePath = dalnovexBadgeFolder.getAbsoluteFile()
								+ File.separator + filename;
						ensureInsideFolder(dalnovexBadgeFolder, filePath);
						FileOutputStream fos = new FileOutputStream(
								filePath);
						int inByte;

						try {
							// Copies one byte per read call; an IOException is logged and
							// rethrown, so the outer handlers still build the error result, or
							// retry when it is a timeout.
							while ((inByte = is.read()) != -1)
								fos.write(inByte);
						} catch (IOException e) {
							Log.d("", "Error: " + e);
							throw e;
						} finally {
							fos.close();
							is.close();
						}

						android.util.Log.i("Server get File", "File downloaded");
						responseJSON.put("success", true);
						responseJSON.put("file_path", filePath);
						responseJSON.put("message", "File downloaded");
						} else if (contentTypeResp.equals("video/mp4")) {
							String filename = "";
							String disposition = connection
									.getHeaderField("Content-Disposition");
							int contentLength = connection.getContentLength();

							if (disposition != null) {
								// extracts file name from header field
								int index = disposition.indexOf("filename=");
								int total_length = disposition.length();
								if (index > 0) {
									filename = unquote(disposition.substring(index + 9, total_length));
								}
							} else {
								filename = "";
							}

							is = connection.getInputStream();
							File dalnovexBackgroundVideosFolder = new File(
									targetContext.getFilesDir(), "background_videos");

							if (!dalnovexBackgroundVideosFolder.exists()) {
								dalnovexBackgroundVideosFolder.mkdirs();
							}

							String filePath = dalnovexBackgroundVideosFolder.getAbsoluteFile()+File.separator+filename;
							ensureInsideFolder(dalnovexBackgroundVideosFolder, filePath);
							FileOutputStream fos = new FileOutputStream(
									filePath);

							try {
								byte[] buffer = new byte[4096];

								int n = - 1;

								while ((n = is.read(buffer)) != -1) {
									if (n > 0) {
										fos.write(buffer, 0, n);
									}
								}
							} finally {
								fos.close();
								is.close();
							}

							android.util.Log.i("Server get File", "File downloaded");
							responseJSON.put("success", true);
							responseJSON.put("file_path", filePath);
							responseJSON.put("message", "File downloaded");
						} else if (contentTypeResp.equals("image/jpeg") || contentTypeResp.equals("image/png")) {
						String filename = "";
						String disposition = connection
								.getHeaderField("Content-Disposition");
						int contentLength = connection.getContentLength();

						if (disposition != null) {
							// extracts file name from header field
							int index = disposition.indexOf("filename=");
							int total_length = disposition.length();
							if (index > 0) {
								filename = unquote(disposition.substring(index + 9, total_length));
							}
						} else {
							filename = "";
						}

						is = connection.getInputStream();
						File dalnovexBackgroundsFolder = new File(
								targetContext.getFilesDir(), "background_pictures");

						if (!dalnovexBackgroundsFolder.exists()) {
							dalnovexBackgroundsFolder.mkdirs();
						}

						// create an instance of fileoutputstream
						String filePath = dalnovexBackgroundsFolder.getAbsoluteFile()
								+ File.separator + filename;
						ensureInsideFolder(dalnovexBackgroundsFolder, filePath);
						FileOutputStream fos = new FileOutputStream(
								filePath);

						try {
							byte[] buffer = new byte[4096];

							int n = - 1;

							while ((n = is.read(buffer)) != -1) {
								fos.write(buffer, 0, n);
							}
						} finally {
							fos.close();
							is.close();
						}

						android.util.Log.i("Server get File", "File downloaded");
						responseJSON.put("success", true);
						responseJSON.put("file_path", filePath);
						responseJSON.put("message", "File downloaded");

					} else {

						// Any other content type is read as text, one line at a time with a
						// newline appended, and parsed as a single JSON object. A top-level array
						// or a non-JSON body throws JSONException, which the general catch turns
						// into the error result.
						BufferedReader br = new BufferedReader(
								new InputStreamReader(
										connection.getInputStream()));
						StringBuilder responses = new StringBuilder();
						String line = null;
						while ((line = br.readLine()) != null) {
							responses.append(line + "\n");
						}
						br.close();

						JSONTokener jsonTokener = new JSONTokener(
								responses.toString());
						responseJSON = new JSONObject(jsonTokener);

					}
					// On 200 the map gets either the parsed reply or the download summary
					// (success, file_path, message).
					result.put("json", responseJSON);

				} else if (statusCode != HttpURLConnection.HTTP_FORBIDDEN) {

					// These edits change the JSONObject the caller passed in, not a copy: after a
					// failed call its password reads *** and its visitor and host images are
					// replaced by length strings.
					if (json != null) {
						if (json.has("password")) {
							json.remove("password");
							json.put("password", "***");
						}
					}
					// log request params
					if (json != null) {
						if (json.length() > 0) {

							// replace the base64 images of the visitors by their length
							if (json.has("visitors")) {
								// Each visitor's signature and picture strings become a length
								// text, keeping the log line small; for example, a 5000-character
								// picture becomes "signature string length 5000".
								if (json.get("visitors") instanceof JSONArray) {
									JSONArray visitors_array = json
																																										.getJSONArray("visitors");
									for (int i = 0; i < visitors_array.length(); i++) {
										if (json.getJSONArray("visitors").getJSONObject(i).has("signature")) {
											String signature = json.getJSONArray("visitors").getJSONObject(i).getString("signature");
											json.getJSONArray("visitors").getJSONObject(i).put("signature", "signature string length " + signature.length());
										}
										if (json.getJSONArray("visitors").getJSONObject(i).has("picture")) {
											String picture = json.getJSONArray("visitors").getJSONObject(i).getString("picture");
											json.getJSONArray("visitors").getJSONObject(i).put("picture", "signature string length " + picture.length());
										}
									}
								}
							}

							// replace the base64 images of the hosts by their length
							if (json.has("hosts")) {
								// Host entries get the same treatment for host_signature and
								// host_picture.
								if (json.get("hosts") instanceof JSONArray) {
									JSONArray visitors_array = json
																																										.getJSONArray("hosts");
									for (int i = 0; i < visitors_array.length(); i++) {
										if (json.getJSONArray("hosts").getJSONObject(i).has("host_signature")) {
											String signature = json.getJSONArray("hosts").getJSONObject(i).getString("host_signature");
											json.getJSONArray("hosts").getJSONObject(i).put("host_signature", "signature string length " + signature.length());
										}
										if (json.getJSONArray("hosts").getJSONObject(i).has("host_picture")) {
											String picture = json.getJSONArray("hosts").getJSONObject(i).getString("host_picture");
											json.getJSONArray("hosts").getJSONObject(i).put("host_picture", "signature string length " + picture.length());
										}
									}
								}
							}

							// The logged params are therefore the masked version, not the body
							// that was actually sent.
							outputString = json.toString();

						}
					}

					ApplicationSingelton.getInstance().log(0,
							"HttpRequestsCall - params - ", outputString);

					ApplicationSingelton.getInstance().log(0,
							"HttpRequestsCall", url.toString());
					// The reply body is read from getErrorStream, which carries the server's body
					// for error status codes.
					BufferedReader br = new BufferedReader(
							new InputStreamReader(connection
									.getErrorStream()));
					StringBuilder responses = new StringBuilder();
					String line = null;
					while ((line = br.readLine()) != null) {
						responses.append(line + "\n");
					}
					br.close();
					// The message falls back to this text unless the error body is a JSON object
					// with a userMessage field; for example, {"userMessage":"Badge expired"} sets
					// the message to Badge expired.
					String responseMessage = "Request went wrong";
					try {
						JSONObject errorJson = new JSONObject(responses.toString());
						if(errorJson.has("userMessage")){
							responseMessage = errorJson.getString("userMessage");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ApplicationSingelton.getInstance().log(0,
								"HttpRequestsCall",
								responses.toString());
						ApplicationSingelton.getInstance()
								.logException(e);
					}

					// Every reply that is neither 200 nor 403 is reported as an exception whose
					// text is the raw error body, whether or not that body parsed.
					ApplicationSingelton.getInstance()
							.logException(new Exception(responses.toString()));
					responseJSON.put("success", false);
					responseJSON.put("message", responseMessage);
					result.put("json", responseJSON);

				} else {

					// A 403 gets a fixed message and no logging, and only this path disconnects
					// explicitly.
					responseJSON.put("success", false);
					responseJSON.put("message",
							"You are not authenticated to access this resource");
					connection.disconnect();
					result.put("json", responseJSON);

				}

		} catch (SocketTimeoutException e) {
			ApplicationSingelton.getInstance().logException(e);
			// count 0 marks the first attempt: the network is restarted and the whole call reruns
			// with count 1, so a second timeout falls to the else branch and ends the retries.
			if (count == 0) {
				// restart the network and try once more
				NetworkManager.restartNetwork(targetContext);
				result = callServer(serviceUrl, json, method, targetContext,
						contentType, timeOut, count + 1);
			} else {
				try {
					responseJSON.put("success", false);
					responseJSON.put("message", "Server request error");
					result.put("json", responseJSON);
				} catch (JSONException e1) {

				}
			}

		} catch (UnknownHostException e) {
			ApplicationSingelton.getInstance().logException(e);
			// Unknown hosts follow the same single-retry rule as timeouts.
			if (count == 0) {
				// restart the network and try once more
				NetworkManager.restartNetwork(targetContext);
				result = callServer(serviceUrl, json, method, targetContext,
						contentType, timeOut, count + 1);
			} else {
				try {
					responseJSON.put("success", false);
					responseJSON.put("message", "Server request error");
					result.put("json", responseJSON);
				} catch (JSONException e1) {

				}
			}

		} catch (final Exception e) {
			// Any other failure, including download IOExceptions, a refused file name and JSON
			// parsing errors, becomes a failed result instead of propagating.
			Log.e("Server request error", "", e);
			ApplicationSingelton.getInstance().logException(e);
			try {
				responseJSON.put("success", false);
				responseJSON.put("message", "Server request error");
				result.put("json", responseJSON);
			} catch (JSONException e1) {

			}

		} finally {
			// Closes the stream left open when a download step failed before its own finally ran,
			// for example when ensureInsideFolder rejected the name.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

		}
		return result;
	}

	/**
	 * Throws IOException unless filePath, once .. segments and symbolic links are resolved, lies
	 * strictly inside folder. For example, with folder base/apk_files, a name of ../x resolves to
	 * base/x and is refused, and an empty name resolves to the folder itself and is refused too.
	 */
	private static void ensureInsideFolder(File folder, String filePath)
			throws IOException {
		String base = folder.getCanonicalPath();
		String target = new File(filePath).getCanonicalPath();
		// Appending the separator stops a sibling such as apk_files2 from passing the prefix test.
		if (!target.startsWith(base + File.separator)) {
			throw new IOException("Invalid file name: " + filePath);
		}
	}

	/**
	 * Drops the double quotes around a header value when both are there: "badge.pdf" in quotes
	 * gives badge.pdf, and badge.pdf stays as it is.
	 */
	private static String unquote(String value) {
		// A lone " has length 1 and is returned unchanged, since one character cannot be both the
		// opening and the closing quote.
		if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
			return value.substring(1, value.length() - 1);
		}
		return value;
	}
}
