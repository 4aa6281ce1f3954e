/*
 * Static HTTP and file helpers for an SMS client: they build request URLs from one configurable
 * host, run GET, POST and PUT calls against it, mostly with HTTP Digest credentials, and save
 * downloaded bodies to files with optional progress reports. Each request method builds a fresh
 * DefaultHttpClient for its one call, while getDigestAndRelease also parks its client in the
 * shared clients map so removeClient or shutdownAllClients can close it mid-request. Status codes
 * are mapped to typed exceptions; httpGet, getWithDigestAuth and getDigestTextSafe swallow them
 * into null or "", while the other request methods rethrow them unchecked through sneakyThrow.
 * Call setHost before making requests to move them to another host, since the HOST-based URL
 * fields and the httpPort used in AuthScope come from it. postMultipart builds its Digest header
 * by hand from a stored or freshly received challenge instead of letting the client answer the
 * 401.
 */
package com.velrodex.sms;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.velrodex.nextsms.views.hcautz;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.harmony.javax.security.sasl.AuthenticationException;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AUTH;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.auth.params.AuthPNames;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicNameValuePair;

public class FileUtil {
    /**
     * Bare host name with no port. The HOST-based URL fields below are built from it once at class
     * load, so assigning HOST directly leaves them unchanged, while setHost rebuilds all of them.
     */
    public static String HOST = "aw.smsapp.example";
    public static String homeUrl = "http://www.smsapp.example";
   
    public static String timHost = "tim.smsapp.example";
    /**
     * 5222 is the standard XMPP client port; setHost does not touch it.
     */
    public static int xmppPort = 5222;
    /**
     * Port given to the Digest AuthScope in the Digest GET and download helpers; setHost sets it
     * to the number after the last colon, or to 80 when there is none.
     */
    public static int httpPort = 80;
    
    public static final String myHost = "my.smsapp.example";
    public static final String mmsType = "mms";
    public static final String groupPrefix = "g.";

    /**
     * Digest challenge text that createDigestHeader falls back to when called without one; while
     * it is null, createAuthHeader returns null and postMultipart sends its first request with no
     * Authorization header.
     */
    private static String lastChallenge;
    /**
     * Clients of in-flight getDigestAndRelease calls, keyed by the caller's key; created lazily
     * there and set back to null by shutdownAllClients, so every access checks for null first.
     */
    private static Map<String, HttpClient> clients;

    /**
     * Matched with contains against the Content-Type value, so a header with parameters after the
     * type still counts as a binary download.
     */
    private static final CharSequence octetStreamType = "application/octet-stream";

    /**
     * Static initializers run in text order, so these read the HOST value assigned above; they
     * must stay below it.
     */
    public static String hostUrl = "http://" + HOST;
    public static String resourcesUrl = "http://" + HOST + "/resources";
    public static String p1Url = "http://" + HOST + "/resources/p1";
    /**
     * The Base fields and altHost start equal to the Url fields and HOST, and setHost keeps them
     * equal; hostForUrl compares URLs against both sets.
     */
    public static String resourcesBase = resourcesUrl;
    public static String p1Base = p1Url;
    public static String altHost = HOST;
    /**
     * Realm placed in each Digest AuthScope; the client offers the stored credentials only when
     * the server's challenge names the same realm, host and port.
     */
    public static String authRealm = hcautz.getInstance().a1("76A182C9A0B5F20A");
    public static String servicesUrl = CryptoUtil.convert("http://services.smsapp.example/services");
    public static String webUrl = CryptoUtil.convert("http://www.smsapp.example");

    /**
     * Points the HTTP urls at host, which may end in ":port" (default 80). HOST and altHost keep
     * the name alone, as the Digest AuthScope takes it beside httpPort.
     */
    public static void setHost(String host) {
        int i = host.lastIndexOf(':');
        HOST = i < 0 ? host : host.substring(0, i);
        httpPort = i < 0 ? 80 : Integer.parseInt(host.substring(i + 1));
        // hostUrl is built from the full argument, so it and every URL derived from it keep the
        // port, unlike HOST.
        hostUrl = "http://" + host;
        resourcesUrl = hostUrl + "/resources";
        p1Url = resourcesUrl + "/p1";
        resourcesBase = resourcesUrl;
        p1Base = p1Url;
        altHost = HOST;
        // Endpoints held in WebSmsClient and RemoteMmsHelper are rewritten here too, so they
        // follow a new host only when it is set through this method; the RemoteMmsHelper message
        // URL keeps a trailing slash.
        WebSmsClient.webSmsMsgUrl = p1Url + "/websmsg";
        WebSmsClient.webSmsUploadUrl = p1Url + "/websmsu";
        WebSmsClient.contactUrl = p1Url + "/contact2";
        RemoteMmsHelper.WEB_SMS_MSG_URL = p1Url + "/websmsg/";
        RemoteMmsHelper.WEB_SMS_UPLOAD_URL = p1Url + "/websmsu";
        RemoteMmsHelper.DEVICE_REPORT_URL = p1Url +"/devr";
        RemoteMmsHelper.CONTACT_URL = p1Url +"/contact2";
    }

    /**
     * Shuts down every client parked by getDigestAndRelease, then discards the map; the next
     * getDigestAndRelease call creates a new one.
     */
    public static void shutdownAllClients() {
        if (clients != null) {
            for (HttpClient client : clients.values()) {
                ClientConnectionManager conn = client.getConnectionManager();
                conn.shutdown();
            }
            clients.clear();
            clients = null;
        }
    }

    //从clients中移除客户端并关闭
    public static void removeClient(String processId) {
        // Does nothing when the map is null or the key is unknown; shutting the connection manager
        // down closes the connections that client's pending request is using.
        if (clients != null) {
            HttpClient client = clients.remove(processId);
            if (client != null) {
                ClientConnectionManager conn = client.getConnectionManager();
                conn.shutdown();
            }
        }
    }

    //流转化成字符串读取
    public static String readStreamToString(InputStream in) {
        // InputStreamReader without a charset argument decodes with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder builder = new StringBuilder();
        String line = null;
        try {
        	//读每行并汇集在builder中
            while ((line = reader.readLine()) != null) {
            	//读每一行
                builder.append(line + "\n");
            }
        } catch (IOException e) {
        	//异常处理
            Logger2.logMessage("",e.toString());        	
        } finally {
            // The caller's stream is closed here even after a read error, and text read before an
            // IOException is still returned.
            try {
                in.close();
            } catch (IOException e) {
	        	//异常处理
	            Logger2.logMessage("",e.toString());        	
            }
        }
        // readLine drops line endings, so each line gets "\n" back; trim then strips the final
        // newline and any leading or trailing whitespace, so "a\nb\n" comes back as "a\nb".
        return builder.toString().trim();//流转化成字符串真正读取
    }

    /**
     * Unauthenticated GET that returns the trimmed body for status 200 or 204 and null otherwise:
     * the typed exceptions thrown for 401, 403 and 406 are caught by its own catch, so callers
     * only ever see null for any failure.
     */
    public static String httpGet(String getUrl) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpGet httpGet = new HttpGet(getUrl);
            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity entity = response.getEntity();
            int statusCode = response.getStatusLine().getStatusCode();
            Logger2.logMessage("", "statuscode:" + statusCode);
            if (statusCode == 401) {
                throw new AuthenticationException("incorrect user or password");
            } else if (statusCode == 403) {
                throw new ProtocolException("service expired");
            } else if (statusCode == 406) {
                throw new EngineException("user not actived");
            } else if (statusCode == 200 || statusCode == 204) {
            } else {
                throw new Exception("Other error");
            }

            // A 204 response or a non-streamed entity yields null rather than an empty string.
            if (entity != null && entity.isStreaming()) {
                InputStream in = entity.getContent();
                return readStreamToString(in);
            }
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            // The finally shuts the one-off client down on every path, including the returns
            // inside the try.
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Digest-authenticated GET with the same result rules as httpGet: body text on 200 or 204,
     * null on any failure, including empty credentials.
     */
    public static String getWithDigestAuth(String getUrl, String user, String password) {
        DefaultHttpClient httpClient = new DefaultHttpClient();

        try {
            // Null or empty credentials are rejected before any request is sent; the log line
            // shows the password only as "***".
            if (user == null || "".equals(user) || password == null || "".equals(password)) {
                Logger2.logMessage("", "doget exception=>url:" + getUrl + " user:" + user + " password:" + (password == null ? "null" : "***"));
                throw new AuthenticationException(CryptoUtil.convert("incorrect user or password"));
            }

            // The scope's host comes from hostForUrl and its port from httpPort, so the
            // credentials are offered only for requests to that host and port.
            httpClient.getCredentialsProvider().setCredentials(
                    new AuthScope(hostForUrl(getUrl), httpPort, authRealm),
                    new UsernamePasswordCredentials(user, password));

            // With only Digest in the target auth preference, the client answers a 401 challenge
            // with Digest and not Basic.
            List authpref = new ArrayList();
            authpref.add("Digest");
            httpClient.getParams().setParameter(AuthPNames.TARGET_AUTH_PREF, authpref);

            HttpGet httpGet = new HttpGet(getUrl);

            // The client runs the 401 round trip itself: it reads the challenge, retries with the
            // stored credentials and returns the final response.
            HttpResponse response = httpClient.execute(httpGet);

            HttpEntity entity = response.getEntity();
            int statusCode = response.getStatusLine().getStatusCode();

            Logger2.logMessage("", "statuscode:" + statusCode);

            // A 401 at this point is the final answer after the client's own Digest attempt, or
            // the first answer when no stored credentials matched the challenge.
            if (statusCode == 401) {
                throw new AuthenticationException(CryptoUtil.convert("incorrect user or password"));
            } else if (statusCode == 403) {
                throw new ProtocolException(hcautz.getInstance().a1("473EBEB42C10B7B50466768F9557CDEC"));
            } else if (statusCode == 406) {
                throw new EngineException(hcautz.getInstance().a1("834E543BE85C8A72875ED3D381F31289"));
            } else if (statusCode == 200 || statusCode == 204) {
            } else {
                throw new Exception("Other error");
            }

            if (entity != null && entity.isStreaming()) {
                InputStream in = entity.getContent();
                return readStreamToString(in);
            }
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Same request as getWithDigestAuth, but every failure and every empty or non-streamed body
     * give "" instead of null, so callers can use the result without a null check.
     */
    public static String getDigestTextSafe(Context context, String user, String password, String getUrl) {
        String result = "";
        DefaultHttpClient httpClient = new DefaultHttpClient();

        try {
            if (user == null || "".equals(user) || password == null || "".equals(password)) {
                Logger2.logMessage("", "doget exception=>url:" + getUrl + " user:" + user + " password:" + (password == null ? "null" : "***"));
                throw new AuthenticationException(CryptoUtil.convert("incorrect user or password"));
            }
            httpClient = new DefaultHttpClient();
            httpClient.getCredentialsProvider().setCredentials(
                    new AuthScope(hostForUrl(getUrl), httpPort, authRealm),
                    new UsernamePasswordCredentials(user, password));

            List authpref = new ArrayList();
            authpref.add("Digest");
            httpClient.getParams().setParameter(AuthPNames.TARGET_AUTH_PREF, authpref);

            HttpGet httpGet = new HttpGet(getUrl);

            HttpResponse response = httpClient.execute(httpGet);

            HttpEntity entity = response.getEntity();
            int statusCode = response.getStatusLine().getStatusCode();

            Logger2.logMessage("", "statuscode:" + statusCode);

            if (statusCode == 401) {
                throw new AuthenticationException(CryptoUtil.convert("incorrect user or password"));
            } else if (statusCode == 403) {
                throw new ProtocolException(hcautz.getInstance().a1("473EBEB42C10B7B50466768F9557CDEC"));
            } else if (statusCode == 406) {
                throw new EngineException(hcautz.getInstance().a1("834E543BE85C8A72875ED3D381F31289"));
            } else if (statusCode == 200 || statusCode == 204) {
            } else {
                throw new Exception("Other error");
            }

            if (entity != null && entity.isStreaming()) {
                InputStream in = entity.getContent();
                return readStreamToString(in);
            }
            // result still holds "" here, so a 204 gives an empty string.
            return result;
        } catch (Exception e) {
            return "";
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Digest GET whose client stays in clients under key for the length of the call, so
     * removeClient(key) or shutdownAllClients can close it while execute is blocked; unlike the
     * other GET helpers it rethrows failures unchecked instead of returning null.
     */
    public static String getDigestAndRelease(String key, String getUrl, String user,
            String password) {
        try {
            if (user == null || "".equals(user) || password == null || "".equals(password)) {
                throw new AuthenticationException(CryptoUtil.convert("incorrect user or password"));
            }

            try {
                if (clients == null) {
                    clients = new HashMap();
                }
                DefaultHttpClient httpClient = new DefaultHttpClient();
                // A second call with the same key replaces the map entry, after which removeClient
                // reaches only the newer client, and whichever call finishes first removes and
                // shuts down that entry.
                clients.put(key, httpClient);
                httpClient.getCredentialsProvider().setCredentials(
                        new AuthScope(hostForUrl(getUrl), httpPort, authRealm),
                        new UsernamePasswordCredentials(user, password));

                List authpref = new ArrayList();
                authpref.add("Digest");
                httpClient.getParams().setParameter(AuthPNames.TARGET_AUTH_PREF, authpref);

                HttpGet httpGet = new HttpGet(getUrl);

                HttpResponse response = httpClient.execute(httpGet);

                HttpEntity entity = response.getEntity();
                int statusCode = response.getStatusLine().getStatusCode();

                Logger2.logMessage("", "statuscode:" + statusCode);

                if (statusCode == 401) {
                    throw new AuthenticationException(CryptoUtil.convert("incorrect user or password"));
                } else if (statusCode == 403) {
                    throw new ProtocolException(hcautz.getInstance().a1("473EBEB42C10B7B50466768F9557CDEC"));
                } else if (statusCode == 406) {
                    throw new EngineException(hcautz.getInstance().a1("834E543BE85C8A72875ED3D381F31289"));
                } else if (statusCode == 200 || statusCode == 204) {
                } else {
                    throw new Exception("Other error");
                }

                if (entity != null && entity.isStreaming()) {
                    InputStream in = entity.getContent();
                    return readStreamToString(in);
                }
            } catch (Exception e) {
                // Rethrowing keeps the typed status exceptions for the caller; the finally below
                // still runs first.
                throw e;
            } finally {
                // Removal runs on success, failure and the return above alike; on success the body
                // has already been read into a string before the connection manager is shut down.
                HttpClient client = clients.remove(key);
                if (client != null) {
                    ClientConnectionManager conn = client.getConnectionManager();
                    conn.shutdown();
                }
            }
            // Reached for a 204 or a non-streamed entity, both of which yield null.
            return null;
        } catch (Throwable t) {
            // sneakyThrow rethrows checked exceptions such as AuthenticationException without
            // wrapping; the throw keyword here only tells the compiler that this path ends.
            throw sneakyThrow(t);
        }
    }

    /**
     * Unauthenticated form POST: fields are URL-encoded as UTF-8, 200 or 201 return the trimmed
     * body, 409 and 503 map to SendException and StateException, and any other status to a generic
     * Exception carrying the code.
     */
    public static String postForm(String postUrl, Map<String, String> params) {
        try {
            // The reachability probe only chooses a log message; the POST is sent either way.
            if (AppHelper.testUrlReachable(postUrl))
                Logger2.logMessage("", "test DNS ok");
            else
                Logger2.logMessage("", "test DNS failure");

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(postUrl);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            if (params != null) {
                // Field order in the body follows the map's iteration order, which a HashMap
                // leaves unspecified.
                Set<String> keys = params.keySet();
                for (String key : keys) {
                    String value = params.get(key);
                    nameValuePairs.add(new BasicNameValuePair(key, value));
                }
            }

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "utf-8");
            httpPost.setEntity(entity);
            HttpResponse response = httpClient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode == 200 || statusCode == 201) {
                HttpEntity result = response.getEntity();
                if (result.isStreaming()) {
                    InputStream in = result.getContent();
                    return readStreamToString(in);
                }
                if (httpClient != null) {
                    ClientConnectionManager conn = httpClient.getConnectionManager();
                    conn.shutdown();
                }
                return null;
            } else {
                // The connection is released before the exception is built, since the error body
                // is never read on this branch.
                if (httpClient != null) {
                    ClientConnectionManager conn = httpClient.getConnectionManager();
                    conn.shutdown();
                }
                if (statusCode == 409) {
                    throw new SendException("Already used");
                } else if (statusCode == 503) {
                    throw new StateException("server unavailable");
                }
                throw new Exception("Other error with errorcode:" + statusCode);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Multipart POST with a hand-built Digest Authorization header: the first attempt uses
     * lastChallenge when present, a 401 is answered once with a header built from the server's
     * WWW-Authenticate challenge, and only a final 200 returns the body text.
     */
    public static String postMultipart(String getUrl, String user, String password,
            Map<String, String> dataMap, Map<String, String> fileMap, ProgressReporter reporter) {
        try {
            String ret = "";
            int statusCode;
            // Sums only the file part lengths; string parts add nothing, so the length handed to
            // the entity covers the file bytes alone.
            long totalLen = 0;
            if (user == null || "".equals(user) || password == null || "".equals(password)) {
                throw new AuthenticationException(CryptoUtil.convert("incorrect user or password(client error[user:" + user + " password:" + (password == null ? "null" : "***") + "])"));
            }

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(getUrl);

            // createAuthHeader passes a null challenge, so this is null unless lastChallenge holds
            // text that DigestScheme can parse.
            Header dalogAuthHeader = createAuthHeader(URI.create(getUrl), "POST", user, password);

            ProgressMultipartEntity mpEntity = new ProgressMultipartEntity(reporter);
            if (dataMap != null) {
                Set<String> keys = dataMap.keySet();
                for (String key : keys) {
                    String value = dataMap.get(key);
                    mpEntity.addPart(key, new StringBody(value, Charset.forName("UTF-8")));
                }
            }
            if (fileMap != null) {
                Set<String> keys = fileMap.keySet();
                for (String key : keys) {
                    String value = fileMap.get(key);
                    // Each map value is a file path; FileBody reports the file's size at this
                    // moment as its length.
                    File fin = new File(value);
                    FileBody fb = new FileBody(fin);
                    totalLen += fb.getContentLength();
                    mpEntity.addPart(key, fb);
                }
            }

            // Body and header are attached only when a preemptive header exists; otherwise the
            // first POST goes out without the multipart entity, drawing the 401 challenge, and the
            // files are sent on the retry.
            if (dalogAuthHeader != null) {
                Logger2.logMessage("writeTo", "writeTo addPart after, mfileMap size:" + fileMap.size() + "; dataMap size:" + dataMap.size());
                mpEntity.setLength(totalLen);
                httpPost.setEntity(mpEntity); // 将要上传的文件加到httpPost中

                httpPost.setHeader(dalogAuthHeader);
            }

            Logger2.logMessage("writeTo", "writeTo setEntity after");
            HttpResponse response;
            response = httpClient.execute(httpPost);
            Logger2.logMessage("writeTo", "writeTo HttpClient.execute after");
            statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 401) {
                // Only the first WWW-Authenticate header is used; with none, the empty string
                // reaches DigestScheme, parsing fails, null comes back and the 401 stands.
                Header[] authHeaders = response.getHeaders("WWW-Authenticate");
                String authHeader = "";
                if (authHeaders != null && authHeaders.length > 0) {
                    authHeader = authHeaders[0].getValue();
                }
                Header authdigestHeader = createDigestHeader(URI.create(getUrl), "POST",
                        authHeader, user, password);
                if (authdigestHeader != null) {
                    // Consuming the 401 body releases the connection so the same client can send
                    // the retry over it.
                    EntityUtils.consume(response.getEntity());
                    // The entity is set again because the first attempt may have gone without it;
                    // at most one retry is made.
                    mpEntity.setLength(totalLen);
                    httpPost.setEntity(mpEntity); // 将要上传的文件加到httpPost中
                    httpPost.setHeader(authdigestHeader);
                    response = httpClient.execute(httpPost);
                    statusCode = response.getStatusLine().getStatusCode();
                }
            }
            // The body is read for every status, not just 200, so the response is consumed before
            // shutdown; ret is returned only for 200.
            HttpEntity result = response.getEntity();
            if (result.isStreaming()) {
                InputStream in = result.getContent();
                ret = readStreamToString(in);
            }
            if (httpClient != null) {
                ClientConnectionManager conn = httpClient.getConnectionManager();
                conn.shutdown();
            }
            if (statusCode == 200) {
                return ret;
            } else if (statusCode == 401) {
                throw new AuthenticationException(CryptoUtil.convert("incorrect user or password(server return)"));
            } else if (statusCode == 409) {
                throw new SendException("Already bind device error");
            } else if (statusCode == 402) {
                throw new AuthException("no payment");
            } else if (statusCode == 503) {
                throw new StateException("server unavailable");
            } else if (statusCode == 406) {
                throw new EngineException("user not actived");
            } else if (statusCode == 412) {
                throw new StreamException("reach max number limit");
            } else {
                throw new Exception("Other error with errorcode:" + statusCode);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Form POST authenticated by the client's own Digest handling, with the scope host taken from
     * the URL itself rather than hostForUrl and port -1, which AuthScope treats as any port;
     * statuses map as in postMultipart and only 200 succeeds.
     */
    public static String postFormWithDigest(String getUrl, String user, String password,
            Map<String, String> params) {
        try {
            if (user == null || "".equals(user) || password == null || "".equals(password)) {
                throw new AuthenticationException(CryptoUtil.convert("incorrect user or password(client error[user:" + user + " password:" + (password == null ? "null" : "***") + "])"));
            }

            DefaultHttpClient httpClient = new DefaultHttpClient();
            httpClient.getCredentialsProvider().setCredentials(
                    new AuthScope(URI.create(getUrl).getHost(), -1, authRealm),
                    new UsernamePasswordCredentials(user, password));

            List authpref = new ArrayList();
            authpref.add("Digest");
            httpClient.getParams().setParameter(AuthPNames.TARGET_AUTH_PREF, authpref);
            HttpPost httpPost = new HttpPost(getUrl);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            if (params != null) {
                Set<String> keys = params.keySet();
                for (String key : keys) {
                    String value = params.get(key);
                    nameValuePairs.add(new BasicNameValuePair(key, value));
                }
            }
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "utf-8");
            httpPost.setEntity(entity);
            HttpResponse response = httpClient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                HttpEntity result = response.getEntity();
                if (result.isStreaming()) {
                    InputStream in = result.getContent();
                    return readStreamToString(in);
                }
                if (httpClient != null) {
                    ClientConnectionManager conn = httpClient.getConnectionManager();
                    conn.shutdown();
                }
                return null;
            } else {
                if (httpClient != null) {
                    ClientConnectionManager conn = httpClient.getConnectionManager();
                    conn.shutdown();
                }
                if (statusCode == 401) {
                    throw new AuthenticationException(CryptoUtil.convert("incorrect user or password(server return)"));
                } else if (statusCode == 409) {
                    throw new SendException("Already bind device error");
                } else if (statusCode == 402) {
                    throw new AuthException("no payment");
                } else if (statusCode == 503) {
                    throw new StateException("server unavailable");
                } else if (statusCode == 406) {
                    throw new EngineException("user not actived");
                } else if (statusCode == 412) {
                    throw new StreamException("reach max number limit");
                } else {
                    throw new Exception("Other error with errorcode:" + statusCode);
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Joins the stored username and XMPP domain into username@domain/resource, appending resource
     * as given.
     */
    public static String buildJid(Context context, String resource) {
        return AppPreferences.getUsername(context) + "@" + AppPreferences.getXmppDomain(context) + "/" + resource;
    }

    /**
     * Picks the AuthScope host for a URL: null or empty input, URLs under resourcesUrl or p1Url
     * and URLs outside both trees give HOST, and only URLs under the Base prefixes that miss the
     * Url prefixes give altHost. While the Base fields equal the Url fields, as setHost leaves
     * them, the result is HOST.
     */
    public static String hostForUrl(String url) {
        String host = HOST;
        if (TextUtils.isEmpty(url)) {
            return host;
        }
        if (url.startsWith(resourcesUrl) || url.startsWith(p1Url)) {
            host = HOST;
        } else if (url.startsWith(resourcesBase) || url.startsWith(p1Base)) {
            host = altHost;
        }
        return host;
    }

    /**
     * Copies in chunks whose buffer is sized by available(), capped at 8192: with 20000 bytes
     * available the first buffer holds 8192. The loop stops when read returns 0 or -1, which
     * includes available() reporting 0 and the new buffer having length zero.
     */
    public static void copyStream(ByteArrayOutputStream out, FileInputStream in)
            throws IOException {
        int bufSize = Math.min(in.available(), 8192);
        byte[] buffer = new byte[bufSize];
        int len = 0;
        while ((len = in.read(buffer, 0, bufSize)) > 0) {
            out.write(buffer);
            bufSize = Math.min(in.available(), 8192);
            buffer = new byte[bufSize];
        }
    }

    /**
     * Returns a new empty file at the external storage root plus path and fileName: missing
     * directories are created and any existing file is deleted first. A failed createNewFile is
     * only printed, so the returned File may not exist on disk.
     */
    public static File createExternalFile(String path, String fileName) {
        File file;
        file = new File(Environment.getExternalStorageDirectory() + "/" + path);
        if (!file.exists()) {
            file.mkdirs();
        }
        file = new File(Environment.getExternalStorageDirectory() + "/" + path + "/" + fileName);

        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    public static boolean fileExists(String name) {
        File file = new File(name);
        return file.exists();
    }

    /**
     * Copies the whole stream into a new external file in 8192-byte chunks and closes both streams
     * in the finally; I/O errors are printed and not thrown, so the caller gets no signal of a
     * partial file.
     */
    public static void saveStreamToFile(String path, String fileName, InputStream in) {
        File file = createExternalFile(path, fileName);

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count = 0;

            while ((count = in.read(buffer, 0, 8192)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                out.close();
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Digest-authenticated download of getUrl into the file at fileName, reporting percent
     * progress through reporter; failures, including empty credentials, are rethrown unchecked.
     */
    public static void downloadFile(String getUrl, String fileName, String user, String password,
            ProgressReporter reporter) {
        try {
            if (user == null || "".equals(user) || password == null || "".equals(password)) {
                throw new AuthenticationException(CryptoUtil.convert("incorrect user or password"));
            }

            DefaultHttpClient httpClient = new DefaultHttpClient();
            httpClient.getCredentialsProvider().setCredentials(
                    new AuthScope(hostForUrl(getUrl), httpPort, authRealm),
                    new UsernamePasswordCredentials(user, password));

            List authpref = new ArrayList();
            authpref.add("Digest");
            httpClient.getParams().setParameter(AuthPNames.TARGET_AUTH_PREF, authpref);

            HttpGet httpGet = new HttpGet(getUrl);

            HttpResponse response;
            response = httpClient.execute(httpGet);
            HttpEntity result = response.getEntity();
            Logger2.logMessage("", "getContentTypeName():" + result.getContentType().getValue());
            int statusCode = response.getStatusLine().getStatusCode();
            // 200 and 201 go on to the download; for statuses other than 401, 403 and 406, up to
            // 1024 bytes of the response body become the exception message.
            if (statusCode == 201 || statusCode == 200) {
            } else {
                if (statusCode == 401) {
                    throw new AuthenticationException(CryptoUtil.convert("incorrect user or password"));
                } else if (statusCode == 403) {
                    throw new ProtocolException(hcautz.getInstance().a1("473EBEB42C10B7B50466768F9557CDEC"));
                } else if (statusCode == 406) {
                    throw new EngineException(hcautz.getInstance().a1("834E543BE85C8A72875ED3D381F31289"));
                } else {
                    byte[] buffer = new byte[1024];

                    result.getContent().read(buffer);
                    String exceptionString = new String(buffer);
                    throw new Exception(CryptoUtil.convert(exceptionString));
                }
            }

            if (result != null && result.isStreaming()) {
                // The declared content length is the progress denominator: with 16384 bytes
                // declared and 4096 loaded, reportProgress gets 100 * 4096 / 16384 = 25, computed
                // in long so the multiply comes before the division.
                long totalLen = result.getContentLength();
                long loaded = 0;

                File curfile;
                curfile = new File(fileName);
                InputStream in = result.getContent();
                AppHelper.ensureParentDir(curfile.getAbsolutePath());
                FileOutputStream out = new FileOutputStream(curfile);
                byte[] buffer = new byte[8192];
                int count = 0;

                while ((count = in.read(buffer, 0, 8192)) != -1) {
                    loaded += count;
                    if (reporter != null) {
                        // Clearing the reporter's enabled flag cancels at the next chunk: the loop
                        // exits before writing that chunk and the partial file stays on disk.
                        if (reporter.enabled) {
                            reporter.reportProgress(100 * loaded / totalLen);
                        } else {
                            break;
                        }
                    }

                    out.write(buffer, 0, count);
                }

                out.close();
                in.close();

            }
            // Reached after a complete or cancelled download.
            if (httpClient != null) {
                ClientConnectionManager conn = httpClient.getConnectionManager();
                conn.shutdown();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Like downloadFile, but the result depends on Content-Type: a value containing
     * application/octet-stream saves the body to fileName and returns "mms", while any other type
     * leaves the file untouched and returns the body itself as trimmed text.
     */
    public static String downloadFileWithType(String getUrl, String fileName, String user,
            String password, ProgressReporter reporter) {
        try {
            // Stays empty when a 2xx response has no streamed entity.
            String contentType = new String();
            if (user == null || "".equals(user) || password == null || "".equals(password)) {
                throw new AuthenticationException(CryptoUtil.convert("incorrect user or password"));
            }

            DefaultHttpClient httpClient = new DefaultHttpClient();
            httpClient.getCredentialsProvider().setCredentials(
                    new AuthScope(hostForUrl(getUrl), httpPort, authRealm),
                    new UsernamePasswordCredentials(user, password));

            List authpref = new ArrayList();
            authpref.add("Digest");
            httpClient.getParams().setParameter(AuthPNames.TARGET_AUTH_PREF, authpref);

            HttpGet httpGet = new HttpGet(getUrl);
            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity result = response.getEntity();

            Header contentTypeBody = result.getContentType();
            int statusCode = response.getStatusLine().getStatusCode();
            // This inner try exists so its finally shuts the client down on success, on status
            // errors and on I/O failures alike.
            try {
                if (statusCode == 201 || statusCode == 200) {
                    if (contentTypeBody != null
                            && contentTypeBody.getValue().contains(octetStreamType)) {
                        if (result != null && result.isStreaming()) {
                            long totalLen = result.getContentLength();
                            long loaded = 0;

                            File curfile;
                            curfile = new File(fileName);
                            InputStream in = result.getContent();
                            AppHelper.ensureParentDir(curfile.getAbsolutePath());
                            FileOutputStream out = new FileOutputStream(curfile);
                            byte[] buffer = new byte[8192];
                            int count = 0;

                            while ((count = in.read(buffer, 0, 8192)) != -1) {
                                loaded += count;
                                if (reporter != null) {
                                    if (reporter.enabled) {
                                        reporter.reportProgress(100 * loaded / totalLen);
                                    } else {
                                        break;
                                    }

                                }

                                out.write(buffer, 0, count);
                            }

                            out.close();
                            in.close();

                        }
                        contentType = mmsType;
                    } else {
                        if (result != null && result.isStreaming()) {
                            InputStream in = result.getContent();
                            contentType = readStreamToString(in);

                        }
                    }
                    Logger2.logMessage("", "getContentTypeName():" + result.getContentType().getValue());
                } else {
                    if (statusCode == 401) {
                        throw new AuthenticationException(CryptoUtil.convert("incorrect user or password"));
                    } else if (statusCode == 403) {
                        throw new ProtocolException(hcautz.getInstance().a1("473EBEB42C10B7B50466768F9557CDEC"));
                    } else if (statusCode == 406) {
                        throw new EngineException(hcautz.getInstance().a1("834E543BE85C8A72875ED3D381F31289"));
                    } else {
                        byte[] buffer = new byte[1024];
                        result.getContent().read(buffer);
                        String exceptionString = new String(buffer);
                        // Unlike downloadFile, the error body text is used as is, without
                        // CryptoUtil.convert.
                        throw new Exception(exceptionString);
                    }
                }

            } finally {
                if (httpClient != null) {
                    ClientConnectionManager conn = httpClient.getConnectionManager();
                    conn.shutdown();
                }
            }
            return contentType;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Same download with a null reporter, which skips both progress reporting and the cancel
     * check.
     */
    public static void downloadFileNoProgress(String getUrl, String fileName, String user,
            String password) {
        downloadFile(getUrl, fileName, user, password, null);
    }

    /**
     * Creates the parent directory, copies the stream in 8192-byte chunks and closes both streams.
     */
    private static void writeStreamToFile(InputStream in, File curfile) throws IOException {
        AppHelper.ensureParentDir(curfile.getAbsolutePath());
        FileOutputStream out = new FileOutputStream(curfile);
        byte[] buffer = new byte[8192];
        int count = 0;

        while ((count = in.read(buffer, 0, 8192)) != -1) {
            out.write(buffer, 0, count);
        }

        out.close();
        in.close();
    }

    /**
     * Preemptive variant: with a null challenge, createDigestHeader uses lastChallenge.
     */
    protected static Header createAuthHeader(URI uri, String method, String user, String password) {
        return createDigestHeader(uri, method, null, user, password);
    }

    //未传入challenge时使用lastChallenge，均为空则返回null
    protected static Header createDigestHeader(URI uri, String method, String challenge,
            String user, String password) {
        if (challenge == null) {
            challenge = lastChallenge;
            if (challenge == null) {
                return null;
            }
        }

        // DigestScheme takes its challenge as a header, so the text is wrapped in a
        // WWW-Authenticate header; processChallenge reads realm, nonce and the other parameters
        // from it.
        Header h = new BasicHeader(AUTH.WWW_AUTH, challenge);
        DigestScheme ds = new DigestScheme();
        try {
            ds.processChallenge(h);
            Credentials c = new UsernamePasswordCredentials(user, password);
            // The response digest covers the method and the URI path only, so any query string is
            // left out of what is hashed.
            return ds.authenticate(c, new BasicHttpRequest(method, uri.getPath()));
        } catch (Exception e) {
            // A malformed challenge or a failed authenticate is logged and yields null, which
            // callers treat as no header.
            Logger2.logMessage("", "couldn't parse new challenge " + challenge + e);
        }
        return null;
    }

    /**
     * Digest-authenticated form PUT that returns true for 200 or 202; other statuses and empty
     * credentials are rethrown unchecked as typed exceptions.
     */
    public static boolean putForm(String putUrl, String user, String password,
            Map<String, String> params) {
        try {
            if (user == null || "".equals(user) || password == null || "".equals(password)) {
                throw new AuthenticationException("incorrect user or password");
            }

            DefaultHttpClient httpClient = new DefaultHttpClient();
            httpClient.getCredentialsProvider().setCredentials(
                    new AuthScope(URI.create(putUrl).getHost(), -1, authRealm),
                    new UsernamePasswordCredentials(user, password));

            List authpref = new ArrayList();
            authpref.add("Digest");
            httpClient.getParams().setParameter(AuthPNames.TARGET_AUTH_PREF, authpref);

            HttpPut httpPut = new HttpPut(putUrl);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            if (params != null) {
                Set<String> keys = params.keySet();
                for (String key : keys) {
                    String value = params.get(key);
                    nameValuePairs.add(new BasicNameValuePair(key, value));
                }
            }

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "utf-8");
            httpPut.setEntity(entity);

            HttpResponse response;
            response = httpClient.execute(httpPut);
            int statusCode = response.getStatusLine().getStatusCode();
            // The connection is shut down before the status check because the response body is
            // never read.
            if (httpClient != null) {
                ClientConnectionManager conn = httpClient.getConnectionManager();
                conn.shutdown();
            }
            if (statusCode == 200 || statusCode == 202) {
                return true;
            } else if (statusCode == 401) {
                throw new AuthenticationException("incorrect user or password");
            } else if (statusCode == 403) {
                throw new ProtocolException("service expired");
            } else if (statusCode == 406) {
                throw new EngineException("user not actived");
            } else {
                throw new Exception("Other error");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Has no effect; calling it only makes sure the class and its static URL fields are
     * initialized.
     */
    public static void noop() {}

    //不声明受检异常，原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
