/*
 * Builds Apache HTTP client objects and requests for the app's server calls. getHttpClient
 * supplies a client with fixed timeouts. The token helpers attach the active Facebook session's
 * access token as a header, and the login request adds the user's id and name on top of a
 * token-carrying POST.
 */
package com.bralelix.guessingleague.connection;

import android.content.Context;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.bralelix.guessingleague.util.UrlHandler;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientHelper {
    public static HttpClient getHttpClient(){
        HttpClient httpclient = new DefaultHttpClient();

        // Timeouts are in milliseconds: 6 seconds to connect and 10 seconds of socket inactivity
        // before a read fails.
        int timeoutConnection = 6000;
        int timeoutSocket = 10000;
        HttpParams httpParameters = httpclient.getParams();

        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        return httpclient;
    }

    public static HttpGet getHttpGetWithToken(String url){
        HttpGet httpGet = new HttpGet(url);
        // Requires an open Facebook session; the token is read when the request is built, not when
        // it is sent.
        httpGet.addHeader("FB_USER_TOKEN", Session.getActiveSession().getAccessToken());
        return httpGet;
    }

    public static HttpPost getHttpPostWithToken(String url){
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("FB_USER_TOKEN", Session.getActiveSession().getAccessToken());
        return httpPost;
    }

    public static HttpPost getHttpPostForLogin(GraphUser user){
        HttpPost httpPost = getHttpPostWithToken(UrlHandler.getInstance().login());
        httpPost.addHeader("FB_ID", user.getId());
        httpPost.addHeader("FB_USERNAME", user.getName());
        return httpPost;
    }

    public static HttpGet getHttpGetForAppUpdateCheck(Context context){
        // Queries a public market-lookup service by package name and carries no token header.
        String url = "https://androidquery.appspot.com/api/market?app=" + context.getApplicationContext().getPackageName();
        return new HttpGet(url);
    }
}
