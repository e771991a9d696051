/*
 * Builds and sends the app's form-encoded POST requests, and reports the device's current network
 * type. postPars assembles a request body from fixed session fields held in Global plus an
 * optional deflated payload. getDataFromURL posts those bytes to a service URL and inflates the
 * deflate-compressed reply into text. Failures come back as strings beginning with or containing
 * "Error:" rather than as exceptions, so callers must inspect the returned text.
 */
package com.alralia.bcashmobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.Deflater;
import java.util.zip.InflaterInputStream;

public class Internet {

    /**
     * Maps connectivity state to a code: -1 no ConnectivityManager, -2 no active network, -3
     * active but not connected, 1 Wi-Fi, 2 mobile, -99 any other connected type. Checks run in
     * that order, so a disconnected Wi-Fi network yields -3, not 1.
     */
    public static int isNetwork(Context context)
    {
        ConnectivityManager cm=(ConnectivityManager)context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if(null==cm)
        {
            return -1;
        }
        NetworkInfo activeNetwork=cm.getActiveNetworkInfo();
        if(null==activeNetwork)
        {
            return -2;
        }
        if(!activeNetwork.isConnected())
        {
            return -3;
        }
        if(activeNetwork.getType()==ConnectivityManager.TYPE_WIFI)
        {
            return 1;
        }
        if(activeNetwork.getType()==ConnectivityManager.TYPE_MOBILE)
        {
            return 2;
        }
        return -99;
    }

    /**
     * Always emits user, pass, cmd, fdn, ver and dev, in that order, with each key and value
     * URL-encoded as UTF-8. The data field is appended only when post_str is non-null. Returns
     * null only if UTF-8 is reported unsupported.
     */
    public static byte[] postPars(String cmd, String post_str)
    {
        try
        {
            StringBuilder postData=new StringBuilder();
            postData.append(URLEncoder.encode("user", "UTF-8")).
                    append("=").append(URLEncoder.encode(Global.UserInfo.g_UserName, "UTF-8"));
            postData.append("&").append(URLEncoder.encode("pass", "UTF-8")).
                    append("=").append(URLEncoder.encode(Global.UserInfo.g_Password, "UTF-8"));
            postData.append("&");
            postData.append(URLEncoder.encode("cmd", "UTF-8")).
                    append("=").append(URLEncoder.encode(cmd, "UTF-8"));
            postData.append("&");
            postData.append(URLEncoder.encode("fdn", "UTF-8")).
                    append("=").
                    append(URLEncoder.encode(Global.FISCAL_DEVICE_NAME, "UTF-8"));
            postData.append("&");
            postData.append(URLEncoder.encode("ver", "UTF-8")).
                    append("=").
                    append(URLEncoder.encode(Global.APP_VERSION, "UTF-8"));
            postData.append("&");
            postData.append(URLEncoder.encode("dev", "UTF-8")).
                    append("=").
                    append(URLEncoder.encode(Global.DEVICE_ID, "UTF-8"));
            if(post_str!=null)
            {
                postData.append("&");
                postData.append(URLEncoder.encode("data", "UTF-8")).
                        append("=");
                // The payload is deflated and Base64-encoded before URL encoding
                byte[] data_bytes=post_str.getBytes("UTF-8");
                // The 100 KB buffer is only a chunk size. The loop drains the deflater until
                // finished(), so output larger than the buffer is written in several passes.
                byte[] output_bytes = new byte[100 * 1024];
                ByteArrayOutputStream compressed = new ByteArrayOutputStream();
                Deflater compressor = new Deflater();
                compressor.setInput(data_bytes);
                compressor.finish();
                while (!compressor.finished()) {
                    compressed.write(output_bytes, 0, compressor.deflate(output_bytes));
                }
                // Releases the deflater's native memory, so the compressor cannot be reused after
                // this call.
                compressor.end();
                // Base64.DEFAULT output contains line breaks and characters such as '+' and '/'.
                // The URL encoding that follows keeps them from being misread as form syntax.
                String base64_str=Base64.encodeToString(compressed.toByteArray(), Base64.DEFAULT);
                postData.append(URLEncoder.encode(base64_str, "UTF-8"));
            }
            return postData.toString().getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Posts post_par to service_url with 5-second connect and read timeouts. Returns the inflated
     * UTF-8 body on HTTP 200; on any other outcome it returns a descriptive error string instead
     * of throwing.
     */
    public static String getDataFromURL(String service_url, byte[] post_par)
    {
        String result="";
        HttpURLConnection urlConnection=null;
        InputStream in=null;
        ByteArrayOutputStream output_bytes = new ByteArrayOutputStream();
        try
        {
            URL url = new URL(service_url);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            // A null body is replaced by "a=1", so the request always carries a non-empty POST
            // body. Unlike postPars, getBytes() here uses the platform default charset.
            if(post_par==null)
            {
                String post_str="a=1";
                post_par=post_str.getBytes();
            }
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Content-Length",
                    String.valueOf(post_par.length));
            urlConnection.setDoOutput(true);
            urlConnection.getOutputStream().write(post_par);
            // A non-200 status returns early with the code and message, and the finally block
            // still disconnects.
            if(urlConnection.getResponseCode()!=HttpURLConnection.HTTP_OK)
            {
                result="Error: Server returned HTTP " +
                        urlConnection.getResponseCode() + " " +
                        urlConnection.getResponseMessage();
                return result;
            }
            in =urlConnection.getInputStream();
            // The server response is deflate-compressed
            InflaterInputStream iis=new InflaterInputStream(in);
            int read;
            byte[] read_bytes=new byte[2048];
            // Reads the inflated stream in 2048-byte chunks until -1 marks the end of the
            // decompressed data.
            while((read=iis.read(read_bytes, 0, read_bytes.length)) != -1)
            {
                output_bytes.write(read_bytes, 0, read);
            }
            try
            {
                return output_bytes.toString("UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
                return "Error: (Internet.101)\n" + e.toString();
            }
        }
        catch (Exception e)
        {
            // If the raw stream was already opened, up to 1024 undecoded bytes still unread from
            // it are appended to the message. For example, a reply that is not deflate data makes
            // the inflater throw, and the leftover raw bytes show what the server actually sent.
            String res_string="";
            if(in!=null)
            {
                try
                {
                    byte[] b=new byte[1024];
                    int rc=in.read(b,0, b.length);
                    if(rc>0)
                    {
                        res_string = new String(b, 0, rc, "UTF-8");
                    }
                    else
                    {
                        res_string = "";
                    }
                }
                catch (IOException e1)
                {
                    e1.printStackTrace();
                    res_string = e1.toString();
                }
            }
            e.printStackTrace();
            // Joins the class and method name of the first stack frame with no separator between
            // them.
            String st_res=e.getStackTrace()[0].getClassName()+e.getStackTrace()[0].getMethodName()+"\n"+res_string;
            result = "Проверете Интернет връзката\nError: (Internet.100)\n" + e.toString()+"\n"+st_res;
        }
        finally
        {
            // Runs on every path, including the early returns, so the stream is closed and the
            // connection released even when an error string is returned.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {}
            }
            if(urlConnection!=null)
            {
                urlConnection.disconnect();
            }
        }
        return result;
    }
}
