/*
 * Runs the login request to a portal server and turns its JSON reply into a Response. asyncRequest
 * checks the server's HTTPS certificates on a new thread and sends the request only if they are
 * trusted. request is the blocking path and does the same steps in turn. Both reach
 * requestCoreImpl, which posts with Apache HttpClient when cookies are ignored, or opens an
 * HttpURLConnection otherwise, and then runs the body through parseResponse. The rest of the file
 * saves or clears login data in preferences, reads fields from the reply JSON and downloads
 * captcha images.
 */
package com.midavel.android.auth;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.midavel.android.AppActivity;
import com.midavel.android.Pref;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.cache.stream.StringStreamIO;
import com.midavel.android.dialogs.CertificateDialogFragment;
import com.midavel.android.functional.Fn;
import com.midavel.android.net.NetUtils;
import com.midavel.android.plugin.RequestState;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class Authorization
{
    public enum AuthType
    {
        MANUAL,
        SOCIAL,
    }

    /**
     * Picks the transport in requestCoreImpl: USE opens a plain HttpURLConnection, while IGNORE
     * builds an Apache HttpPost with redirects turned off and captcha or OTP data attached.
     */
    public enum Cookie
    {
        USE,
        IGNORE,
    }

    /**
     * Authorization response.
     * Contains authorization status and JSON object.
     */
    public static class Response
    {
        /**
         * The defaults give an empty reply: status None, an empty body and an empty JSON object,
         * so readers such as getAvatarUrl can call optString without a null check.
         */
        public RequestState responseStatus = RequestState.None;
        public String responseBody = "";
        public JSONObject responseJson = new JSONObject();
    }

    /**
     * Asynchronously sends a request to the rest controller to make authorization procedure.
     *
     * @param url Server URL.
     * @param name User name for authorization.
     * @param password Password for authorization.
     * @param cookie Indicates how to work with the cookie.
     * @param callback Function to accept request results.
     */
    public static void asyncRequest(final URL url, final String name, final String password, final Cookie cookie, final Fn.VoidUnary<Response> callback)
    {
        Utils.assertNotNull(url,      "checkoutUrl");
        Utils.assertNotNull(name,     "login");
        Utils.assertNotNull(password, "password");
        Utils.assertNotNull(callback, "callback");

        // Receives the user's trust answer from checkCertificates. It runs the request on whatever
        // thread delivers that answer and turns each checked exception into a failed Response. A
        // refused certificate reports RequestState.None instead of a failure code.
        final Fn.VoidUnary<Boolean> certificateDialogCallback = new Fn.VoidUnary<Boolean>() {
            @Override
            public void apply(Boolean trust)
            {
                if (trust)
                {
                    // requestCoreImpl hands its result to callback itself, so only the failure
                    // paths below call callback here.
                    try {
                        requestCoreImpl(url, name, password, cookie, callback);
                    }
                    catch (URISyntaxException e) {
                        callback.apply(newFailAuthorizationResponse(RequestState.StatusFail));
                    }
                    catch (IOException e) {
                        callback.apply(newFailAuthorizationResponse(RequestState.NotExecutedRequest));
                    }
                    catch (JSONException e) {
                        callback.apply(newFailAuthorizationResponse(RequestState.StatusFail));
                    }
                    catch (IllegalStateException e) {
                        callback.apply(newFailAuthorizationResponse(RequestState.UriFormatNotSupported));
                    }
                }
                else
                {
                    callback.apply(newFailAuthorizationResponse(RequestState.None));
                }
            }
        };

        // Before making request, check server certificates if using https protocol.
        new Thread(new Runnable() {
            public void run()
            {
                checkCertificates(url, certificateDialogCallback);
            }
        }).start();
    }

    /**
     * Requests current account.
     * @param callback Request result handler.
     */
    public static void requestUsingPreferences(final Fn.VoidUnary<Response> callback)
    {
        // The URL is the stored server with the checkout path added, and cookies are used, so this
        // request takes the HttpURLConnection branch.
        UserAccount account = AccountStorage.fromPreferences();

        URL url = Utils.appendUrlPath(account.serverUrl, Utils.getCheckoutUrlPath());
        asyncRequest(url, account.login, account.password, Cookie.USE, callback);
    }

    /**
     * Blocking version of the authorization request.
     */
    public static Response request(URL url, String login, String password, Cookie cookie)
    {
        // Stays StatusFail for each exception except URISyntaxException, which maps to
        // UriFormatNotSupported.
        RequestState status = RequestState.StatusFail;
        Exception exception;

        try {
            return requestImpl(url, login, password, cookie);
        }
        catch (MalformedURLException e) { exception = e; }
        catch (URISyntaxException e)    { exception = e; status = RequestState.UriFormatNotSupported; }
        catch (IOException e)           { exception = e; Log.e("AuthRequest/Error", "Error in http connection: " + e.toString()); }
        catch (JSONException e)         { exception = e; Log.e("AuthRequest/Error", "JSON parse error: " + e.toString()); }
        catch (CertificateException e)  { exception = e; Log.e("AuthRequest/Error", "Certificate validation failed: " + e.toString()); }

        exception.printStackTrace();
        return newFailAuthorizationResponse(status);
    }

    /**
     * Sends a request to the rest controller to make authorization procedure.
     * This is blocking version of the request that checks server certificate.
     *
     * @param url Server URL.
     * @param name User name for authorization.
     * @param password Password for authorization.
     * @param cookie Indicates how to work with the cookie.
     *
     * @return Request result
     * @throws URISyntaxException
     * @throws IOException
     * @throws JSONException
     * @throws CertificateException
     */
    private static Response requestImpl(URL url, String name, String password, Cookie cookie) throws URISyntaxException, IOException, JSONException, CertificateException
    {
        // Passing a null callback makes the check return its result directly; a declined
        // certificate fails the request without sending it.
        if (!checkCertificates(url, null))
            return newFailAuthorizationResponse(RequestState.StatusFail);

        // Make actual request
        return requestCoreImpl(url, name, password, cookie, null);
    }

    /**
     * The main authorization request.
     * @param url
     * @param name
     * @param password
     * @param cookie
     * @param callback Callback to handle the result of the request.
     * @return Request result.
     * @throws URISyntaxException
     * @throws IOException
     * @throws JSONException
     */
    private static Response requestCoreImpl(URL url, String name, String password, Cookie cookie, final Fn.VoidUnary<Response> callback) throws URISyntaxException, IOException, JSONException
    {
        // Wraps the optional callback. Each exit below returns cb.apply(...), so the async caller
        // gets its result through the callback and the blocking caller gets it as the return
        // value.
        final Fn.ProcessingProxy<Authorization.Response> cb = new Fn.ProcessingProxy<Authorization.Response>(callback);
        RequestState             status       = RequestState.None;
        UsernamePasswordCredentials credentials  = null;
        HttpURLConnection        connection   = null;
        HttpPost                 post         = null;
        HttpResponse             postResponse = null;
        InputStream              stream       = null;
        int                      statusCode   = 0;

        // Checked before any cookie or connection work, so an offline device gets NoConnection and
        // nothing is sent.
        if (!AppActivity.instance.isNetworkAvailable())
        {
            status = RequestState.NoConnection;
            return cb.apply(newFailAuthorizationResponse(status));
        }

        // Set before both branches, so platform cookies exist for this URL whichever transport
        // sends the request.
        NetUtils.setPlatformInformationCookies(url);

        if (cookie == Authorization.Cookie.IGNORE)
        {
            post = new HttpPost(url.toString());
            HttpParams params = post.getParams();
            //disable redirection
            params.setParameter("http.protocol.handle-redirects", Boolean.FALSE);
            post.setParams(params);

            if (Utils.getResourceBoolean(R.bool.usingAppAccounts)) {
                credentials = new UsernamePasswordCredentials(name, password);
                // Adds a Basic Authorization header from name and password, encoded as UTF-8.
                post.addHeader(BasicScheme.authenticate(credentials, "UTF-8", false));
            }

            if (CaptchaOtpHelper.isNeedCaptcha()) {
                post.addHeader("Content-Type", "application/x-www-form-urlencoded");
                // The captcha id and the user's answer go in the form body, which is why the form
                // content type is set just above.
                String body = "captcha_sid=" + CaptchaOtpHelper.getCaptchaId() + "&captcha_word=" + CaptchaOtpHelper.getCaptchaValue();
                StringEntity httpEntity = new StringEntity(body);
                post.setEntity(httpEntity);
            }

            if (CaptchaOtpHelper.isNeedOtp()) {
                post.addHeader("BX-APP-PASS", "mobile");
                post.addHeader("BX-DEVICE-NAME", Build.MODEL);
                post.addHeader("BX-APP-UUID",Settings.Secure.getString(AppActivity.instance.getContentResolver(),Settings.Secure.ANDROID_ID));
            }

            int port;
            if (url.getPort() != -1) port = url.getPort();
            else port = url.getDefaultPort();
            HttpHost httpHost = new HttpHost(url.getHost(), port, url.getProtocol());

            try
            {
                postResponse = NetUtils.createHttpClient(NetUtils.sslSocketFactory).execute(httpHost, post);

                // The reply is used only if it has a BX-Cordova-Version header at least as new as
                // the client. A missing header or one that fails to parse leaves this false and
                // gives WrongCordovaVersion.
                boolean enableSend = false;

                final Header[] headers = postResponse.getHeaders("BX-Cordova-Version");
                if (headers.length > 0) {
                    try {
                        // With dots removed, server "4.0.0" is 400 and client "3.6.3" is 363.
                        // Since 363 <= 400, the reply is read.
                        int versionServer = parseCordovaVersion(headers[0].getValue());
                        int versionClient = parseCordovaVersion("3.6.3");
                        if (versionClient <= versionServer) {
                            enableSend = true;
                        } else {
                            enableSend = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (enableSend) {
                    statusCode = postResponse.getStatusLine().getStatusCode();
                    stream = postResponse.getEntity().getContent();
                } else {
                    return cb.apply(newFailAuthorizationResponse(RequestState.WrongCordovaVersion));
                }

            }
            catch (IllegalStateException e)
            {
                return cb.apply(newFailAuthorizationResponse(RequestState.UriFormatNotSupported));
            } catch (Exception e)
            {
                e.printStackTrace();
                return cb.apply(newFailAuthorizationResponse(RequestState.NotAuthData));
            }

        }
        else
        {
            connection = NetUtils.setupUrlConnection(url);

            if (Utils.getResourceBoolean(R.bool.usingAppAccounts))
            {
                credentials      = new UsernamePasswordCredentials(name, password);
                // Builds "user:password" by hand for the Basic header. NO_WRAP stops Base64 from
                // adding a line break inside the header value.
                String basicAuth = String.format("%s:%s", credentials.getUserName(), credentials.getPassword());
                String encoded   = Base64.encodeToString(basicAuth.getBytes(), Base64.NO_WRAP);
                connection.setRequestProperty("Authorization", "Basic " + encoded);
            }

            connection.connect();

            statusCode = connection.getResponseCode();

            // HttpURLConnection.getInputStream throws IOException for status codes of 400 and
            // above, so those errors leave this method as exceptions.
            stream = connection.getInputStream();
        }

        // A permanent redirect means the URL is not the portal's login endpoint, so the body is
        // not parsed and NotPortal is reported.
        if (statusCode == HttpURLConnection.HTTP_MOVED_PERM)
        {
            status = RequestState.NotPortal;

            return cb.apply(newFailAuthorizationResponse(status));
        }

        {
            final Authorization.Response authResponse = parseResponse(StringStreamIO.INSTANCE.read(stream));

            if (authResponse.responseStatus == RequestState.StatusFail) Log.e("AuthRequest", "Status Fail");
            else if (authResponse.responseStatus == RequestState.Success) Log.d("AuthRequest", "Status Success");

            return cb.apply(authResponse);
        }
    }

    private static int parseCordovaVersion(String ver){
        // Takes out every dot and reads the digits as one integer, so "3.6.3" becomes 363. A
        // non-numeric part throws NumberFormatException, which the caller catches.
        return Integer.parseInt(ver.replaceAll("\\.",""));
    }

    /**
     * If required (using https protocol), checks server ssl certificates.
     * If server certificates is not trusted but user decided to trust them anyway,
     * then server certificates will be added to the trust list.
     *
     * @param url
     * @return
     */
    private static boolean checkCertificates(URL url, Fn.VoidUnary<Boolean> callback)
    {
        // Plain HTTP, disabled validation, or an empty certificate list all leave trust as true
        // and skip the dialog.
        boolean trust = true;

        if (url.getProtocol().equals("https") && NetUtils.serverCertificatesValidationEnabled())
        {
            final X509Certificate[] certificates = NetUtils.getServerCertificates(url);

            if (certificates.length > 0 && !NetUtils.areCertificatesTrusted(certificates))
            {
                // If the user accepts, the certificates are stored permanently so later checks
                // against this server pass without asking.
                trust = CertificateDialogFragment.ask(url.getHost(), callback);

                if (trust)
                {
                    NetUtils.addCertificatesPermanently(certificates);
                }
            }
        }

        // The proxy passes trust to the callback when one is given. requestImpl passes null and
        // relies on the return value instead.
        return new Fn.ProcessingProxy<Boolean>(callback).apply(trust);
    }

    public static void saveData(UserAccount account, String url, Response response)
    {
        Utils.assertNotNull(account,  "account");
        Utils.assertNotNull(url,      "checkoutUrlPath");
        Utils.assertNotNull(response, "authResponse");

        // Saves the account, its push id and its last pages, plus the check URL and the raw reply
        // JSON. useModernStyle is read with optBoolean, so a missing key saves false.
        Pref p = AppActivity.instance.mPref;

        p.setServer(account.serverUrl);
        p.setAccount(account);
        p.setPushNotificationId(account.pushNotificationId);
        p.setLastMenuPageUrl(account.lastMenuPageUrl);
        p.setLastContentPageUrl(account.lastContentPageUrl);

        p.setCheckUrl(url);
        p.setLastResponse(response.responseJson.toString());
        p.setModernStyleFlag(response.responseJson.optBoolean("useModernStyle"));
    }

    public static void clearData()
    {
        // Resets the server, the credentials, the check URL and the last reply, and leaves the
        // other stored fields unchanged.
        Pref p = AppActivity.instance.mPref;

        p.setServer(null);
        p.setUserName("");
        p.setPassword("");
        p.setCheckUrl("");
        p.setLastResponse("");
    }

    public static URL getAvatarUrl(URL baseUrl, Authorization.Response response)
    {
        String photoUrl = response.responseJson.optString("photoUrl");
        URL url = Utils.makeValidUrl(baseUrl, photoUrl);

        if (url == null)
        {
            try {
                url = new URL(baseUrl, photoUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    public static String getPushNotificationID(Authorization.Response response)
    {
        // Returns null, not an empty string, when the reply has no "target" key.
        return response.responseJson.optString("target", null);
    }

    /**
     * Parses authorization response.
     * Reads request status and creates JSON object.
     *
     * @param jsonString JSON data from the authorization response.
     * @return
     */
    public static Response parseResponse(String jsonString)
    {
        final Response response = new Response();

        response.responseBody = jsonString;

        // A blank body gives status None with an empty JSON object; the body is still kept.
        if (response.responseBody.trim().isEmpty())
        {
            response.responseStatus = RequestState.None;
        }
        else
        {
            try
            {
                response.responseJson = new JSONObject(response.responseBody);

                String responseStatus = response.responseJson.optString("status");
                // The match ignores case, so "FAILED" gives StatusFail. Valid JSON with any other
                // status value, or none, gives NotPortal.
                response.responseStatus = responseStatus.equalsIgnoreCase("failed") ? RequestState.StatusFail :
                                          responseStatus.equalsIgnoreCase("success") ? RequestState.Success :
                                          RequestState.NotPortal;
            }
            catch (JSONException e) {
                // Text that is not a JSON object gives NotAuthData. responseJson stays the empty
                // default, while responseBody keeps the raw text.
                response.responseStatus = RequestState.NotAuthData;
            }
        }

        return response;
    }

    public static Response newFakeSuccessAuthorizationResponse() throws JSONException
    {
        Response r = new Response();

        r.responseStatus = RequestState.Success;
        // org.json's lenient parser accepts the unquoted key and the single quotes, so the JSON
        // has status "success", which matches responseStatus.
        r.responseBody = "{ status: 'success' }";
        r.responseJson = new JSONObject(r.responseBody);

        return r;
    }

    private static Response newFailAuthorizationResponse(RequestState status)
    {
        Utils.assertNotNull(status, "requestState");

        // Besides the given status, the result has an empty body and an empty JSON object.
        final Response r = new Response();

        r.responseStatus = status;
        return r;
    }

    /**
     * Downloads a captcha image from the first URL argument on a background thread. On the UI
     * thread it then passes the cropped bitmap, or null, to CaptchaOtpHelper.
     */
    public static class CaptchaDownloader extends AsyncTask<String, Void, Bitmap>{
        /**
         * An IOException or an image that cannot be decoded gives a null bitmap, which setCaptcha
         * ignores.
         */
        protected Bitmap doInBackground(String... urls) {
            Bitmap bitmap = null;
            try {
                URLConnection connection = NetUtils.setupUrlConnection(new URL(urls[0]));
                InputStream in = connection.getInputStream();
                Bitmap captchaImage = BitmapFactory.decodeStream(in);
                // Cut off the one-pixel border around the captcha image
                if (captchaImage != null)
                    bitmap = Bitmap.createBitmap(captchaImage, 1, 1, captchaImage.getWidth() - 2, captchaImage.getHeight() - 2);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            CaptchaOtpHelper.setCaptcha(result);
        }

    }

}
