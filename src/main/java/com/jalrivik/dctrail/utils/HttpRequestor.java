/*
 * Sends HTTP POST and GET requests and downloads files over HttpURLConnection. The two-argument
 * doPost and doGet form-encode a parameter map and apply the instance's optional timeouts through
 * renderRequest. They return the response body as one string and throw for any status of 300 or
 * more. The one-argument doGet ignores those settings, uses fixed timeouts, reads raw bytes
 * through getStringFromInputStream and returns null on any failure. The static download streams a
 * response body into a file and prints percent progress to standard output.
 */
package com.jalrivik.dctrail.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

public class HttpRequestor {

    public static interface DownloadListener {
        public void onStart();

        public void onStop();

        public void onSuccess();

        public void onProgressUpdate();

        public void onFail();
    }


    /**
     * One charset URL-encodes the values, sizes Content-Length and writes the POST body, so the
     * declared length matches the bytes actually sent.
     */
    private String charset = "utf-8";
    /**
     * Milliseconds; null leaves the URLConnection default in place, because renderRequest only
     * calls the setter for non-null values.
     */
    private Integer connectTimeout =null;
    /**
     * Applied as the read timeout, the longest wait for data once connected; null keeps the
     * default.
     */
    private Integer socketTimeout = null;


    /**
     * Builds a body such as "a=1&b=x+y" from the map, POSTs it and returns the body of any
     * response under 300; null params send an empty body with Content-Length 0.
     */
    public String doPost(String url,Map<String,String> params) throws Exception{
        String response = null;

        OutputStream out = null;
        OutputStreamWriter writer = null;
        InputStream in = null;
        InputStreamReader reader = null;
        BufferedReader br = null;
        StringBuffer buffer = new StringBuffer();
        StringBuffer paramBuffer = new StringBuffer();

        if(params != null){
            Iterator<String> iterator = params.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // A null value still produces its pair, as "key=" with nothing after the equals
                // sign.
                String value = params.get(key) != null ? params.get(key) : "";
                //param要URL编码(加号转义成%2B)
                value = URLEncoder.encode(value, charset);
                // Only the value is URL-encoded; the key is appended as given.
                paramBuffer.append(key+"="+value);
                // The separator goes only between pairs, so the body never ends with "&".
                if (iterator.hasNext()) {
                    paramBuffer.append("&");
                }
            }
        }
        URL urlObj = new URL(url);
        URLConnection con = urlObj.openConnection();
        // Timeouts must be set before getOutputStream opens the connection, or they have no effect
        // on it.
        this.renderRequest(con);
        // The cast throws ClassCastException for a URL whose scheme is not HTTP or HTTPS, such as
        // file:.
        HttpURLConnection httpcon = (HttpURLConnection) con;
        httpcon.setDoOutput(true);
        httpcon.setRequestMethod("POST");
        httpcon.setRequestProperty("Accept-Charset", charset);
        httpcon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Counts encoded bytes, not characters: a key "名" is one char but three UTF-8 bytes, and a
        // char count would under-declare the body.
        httpcon.setRequestProperty("Content-Length", String.valueOf(paramBuffer.toString().getBytes(charset).length));

        try {
            out = httpcon.getOutputStream();
            writer = new OutputStreamWriter(out, charset);
            writer.write(paramBuffer.toString());
            writer.flush();
            // The body must be written and flushed first; getResponseCode then completes the
            // exchange and blocks until the status line arrives.
            int responseCode = httpcon.getResponseCode();
            // Any code under 300 is treated as success; redirects that were not followed and all
            // error codes throw with the code in the message.
            if (responseCode < 300) {
                in = httpcon.getInputStream();
                reader =  new InputStreamReader(in);
                br = new BufferedReader(reader);
                String line;
                // readLine drops line terminators, so a body "a\nb" comes back as "ab".
                while ((line = br.readLine()) != null) {
                    buffer.append(line);
                }
                response = buffer.toString();
                return response;
            }else {
                throw new Exception("HTTP Request is not success, Response code is " + httpcon.getResponseCode());
            }
        } finally {
            if(writer!=null){
                writer.close();
            }
            if(out!=null){
                out.close();
            }
            if(br!=null){
                br.close();
            }
            if(reader!=null){
                reader.close();
            }
            if(in!=null){
                in.close();
            }
        }

    }

    /**
     * Same encoding as doPost, but the pairs are appended to the URL and no body is sent; the
     * result and error rules match doPost.
     */
    public String doGet(String url,Map<String,String> params) throws Exception{
        String response = null;

        InputStream in = null;
        InputStreamReader reader = null;
        BufferedReader br = null;
        StringBuffer buffer = new StringBuffer();
        StringBuffer paramBuffer = new StringBuffer();

        if(params != null){
            Iterator<String> iterator = params.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = params.get(key) != null ? params.get(key) : "";
                //param要URL编码(加号转义成%2B)
                value = URLEncoder.encode(value, charset);
                paramBuffer.append(key+"="+value);
                if (iterator.hasNext()) {
                    paramBuffer.append("&");
                }
            }
        }
        // A GET carries its parameters in the query, as a body would turn it into a POST
        URL urlObj = new URL(paramBuffer.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + paramBuffer);
        URLConnection con = urlObj.openConnection();
        this.renderRequest(con);
        HttpURLConnection httpcon = (HttpURLConnection) con;
        httpcon.setRequestMethod("GET");
        httpcon.setRequestProperty("Accept-Charset", charset);

        try {
            // With no output stream requested, this call is what connects and sends the request.
            int responseCode = httpcon.getResponseCode();
            if (responseCode < 300) {
                in = httpcon.getInputStream();
                reader =  new InputStreamReader(in);
                br = new BufferedReader(reader);
                String line;
                while ((line = br.readLine()) != null) {
                    buffer.append(line);
                }
                response = buffer.toString();
                return response;
            }else {
                throw new Exception("HTTP Request is not success, Response code is " + httpcon.getResponseCode());
            }
        } finally {
            if(br!=null){
                br.close();
            }
            if(reader!=null){
                reader.close();
            }
            if(in!=null){
                in.close();
            }
        }

    }

    /**
     * Copies the configured timeouts onto a connection; both callers run it before any I/O, since
     * timeouts set after connecting do not apply.
     */
    private void renderRequest(URLConnection httpRequest) {
        if(connectTimeout != null){
            httpRequest.setConnectTimeout(connectTimeout);
        }
        if(socketTimeout != null){
            httpRequest.setReadTimeout(socketTimeout);
        }
    }

    public Integer getConnectTimeout() {
        return this.connectTimeout;
    }

    public void setConnectTimeout(Integer connectTimeout) {
        this.connectTimeout = connectTimeout;
    }
    public Integer getSocketTimeout() {
        return this.socketTimeout;
    }

    public void setSocketTimeout(Integer socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    /**
     * Uses fixed 10 s connect and 55 s read timeouts and ignores the instance fields; returns the
     * body only for status exactly 200 and null otherwise, printing the stack trace of any
     * exception.
     */
    public String doGet(String path) {
        HttpURLConnection connection=null;
        try {
            URL url = new URL(path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(55000);
            connection.connect();
            // Other success codes such as 201 or 204 also yield null here.
            if (connection.getResponseCode() == 200) {
                InputStream in = connection.getInputStream();
                String result = getStringFromInputStream(in);
                return result;
            }else{
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally{
            if(connection!=null){
                // disconnect runs on every path, including after an exception.
                connection.disconnect();
            }
        }
    }
    /**
     * Buffers the whole stream in memory, reading 1024-byte chunks, and decodes it with the
     * platform default charset. It closes the input stream itself, so callers must not reuse it.
     */
    private static String getStringFromInputStream(InputStream inputStream) throws Exception{
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        while ((len = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        inputStream.close();
        String string = out.toString();
        out.close();
        return string;
    }

    /********************************下载文件**************************************/
    public static void download(String path, String filePath) throws IOException {
        // Static method: replaces the file at filePath with the body of a GET to path. Throws
        // IOException for I/O failures, but a non-2xx status only prints a message and returns.
        long lastPercent=0;
        System.out.println("下载中...");
        InputStream is = null;
        HttpURLConnection connection;
        RandomAccessFile raf = null;
        try {
            URL url = new URL(path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);
            File downloadFile = new File(filePath);
            // filePath needs a parent directory; mkdir creates just one missing level, so a deeper
            // missing path makes createNewFile throw IOException.
            if (!downloadFile.getParentFile().exists()) {
                downloadFile.getParentFile().mkdir();
            }
            // Any existing file is deleted before the request is sent, so a failed or non-2xx
            // download leaves an empty file behind.
            if (downloadFile.exists()) {
                downloadFile.delete();
            }
            downloadFile.createNewFile();
            int code = connection.getResponseCode();//获取返回码
            if (code >= 200 && code < 300) {
                is = connection.getInputStream();//获取输入流
                byte[] buffer = new byte[1024 * 4];
                int length = -1;
                int threshold = 0;
                int totalLen = 0;
                int totalRead = 0;
                int percent=0;

                totalLen = connection.getContentLength();
                // Bytes per percent: a 250000-byte body gives 2500. A length under 100, or the -1
                // sent when the length is unknown, yields 0, which turns progress reporting off.
                threshold = totalLen / 100;
                // Mode "rwd" writes the file's content to storage synchronously on each write
                // call.
                raf = new RandomAccessFile(downloadFile, "rwd");
                // content length is -1 when the server does not send it
                if (totalLen > 0) {
                    // Preallocates the file to the announced size before any bytes arrive.
                    raf.setLength(totalLen);
                }
                while (-1 != (length = is.read(buffer))) {
                    raf.write(buffer, 0, length);
                    totalRead += length;
                    // progress is only known for files of at least 100 bytes with a known length
                    if (threshold > 0) {
                        // Traced with 250000 bytes: after 5000 bytes percent is 2. Only values
                        // above the last printed one are shown, so a 4 KB read that jumps two
                        // points prints only the higher one.
                        percent=totalRead/threshold;
                        if(percent>=1&&percent>lastPercent) {
                            System.out.println("正在下载中..."+percent+"%");
                            lastPercent=percent;
                        }
                    }
                }
                // Closed early so the stream is released before the completion message; the
                // finally block closes it a second time.
                if (is != null) {
                    is.close();
                }
                System.out.println("下载完成...");
            } else {
                System.out.println("服务器异常...");
            }
        } finally {
            if (is != null) {
                is.close();
            }
            if (raf != null) {
                raf.close();
            }
        }
    }

    /**
     * Sample entry point that downloads one resource to a local path and prints any exception.
     */
    public static void main(String[] args) {
        try {
            HttpRequestor.download("http://203.0.113.10:8005/res/upload/interface/apptutorials/manualstypeico/6f83ce8f-0da5-49b3-bac8-fd5fc67d2725.png", "/Users/demo/Downloads/abc.jpg");
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
