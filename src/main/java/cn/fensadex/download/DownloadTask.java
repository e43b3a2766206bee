/*
 * Downloads one URL into a local file on DownloadManager.instance's executor, resuming from bytes
 * already written by using HTTP Range requests. start() notifies the manager and submits the task.
 * run() then chooses the target path and connects, following at most one 302 or 307 redirect. It
 * copies the body into a RandomAccessFile and reports the outcome to the listener and the manager.
 * stop() may run on another thread during the copy: it changes state and closes output, and the
 * read loop watches both.
 */
package cn.fensadex.download;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Future;

class DownloadTask implements Runnable
{
    /**
     * Numeric order matters: start() accepts only states below STATE_RUNNING. Cancelled, idle and
     * paused tasks can start, a cancelled one only when forced; running, completed and errored
     * ones cannot.
     */
    public static final int STATE_CANCELLED = -1;
    public static final int STATE_IDLE      = 0;
    public static final int STATE_PAUSED    = 1;
    public static final int STATE_RUNNING   = 2;
    public static final int STATE_COMPLETED = 3;
    public static final int STATE_ERROR     = 4;

    final DownloadManager manager;
    
    public String name;
    public String etag;
    public URL url;
    public URL redirectUrl;
    public int state;
    public long lastUpdate;
    public long downloaded;
    /**
     * Taken from Content-Length on a 200 response, or 0 when the server sends none. stop()
     * compares it with downloaded to tell a finished download from an interrupted one.
     */
    public long contentLength;
    public boolean repeating;
    public File targetFile;
    public String title;
    public String postBody;
    public DownloadTaskListener listener;
    private Future future;
    public RandomAccessFile output;

    public DownloadTask(DownloadManager manager, URL url, String name)
    {
        this.manager = manager;
        this.url = url;
        this.name = name;
        this.state = STATE_IDLE;
        this.repeating = false;
        this.lastUpdate = 0;
        this.downloaded = 0;
        this.contentLength = 0;
    }

    /**
     * Any exception while building the request, including writing the POST body, yields null.
     * run() then fails on getResponseCode and ends in STATE_ERROR.
     */
    private HttpURLConnection openConnection()
    {
        HttpURLConnection conn = null;

        try
        {
            URL connUrl = redirectUrl != null ? redirectUrl : url;

            Log.i("download", connUrl.toString());

            conn = (HttpURLConnection)connUrl.openConnection();
            conn.setReadTimeout(30 * 1000);
            conn.setConnectTimeout(30 * 1000);
            conn.setUseCaches(false);
            conn.setRequestProperty("Connection", "close");
            if(downloaded > 0)
            {
                // With downloaded = 1000 and contentLength = 5000 this sends bytes=1000-5000.
                // If-Range lets the server answer 200 with the whole body when the etag no longer
                // matches, and run() then restarts from zero.
                conn.setRequestProperty("Range", "bytes=" + downloaded + "-" + contentLength);
                if(etag != null)
                    conn.setRequestProperty("If-Range", etag);
            }

            // The body is posted only on the first request; after a redirect the task always
            // follows with GET.
            if(redirectUrl != null || postBody == null || postBody.length() <= 0)
            {
                conn.setRequestMethod("GET");
            }
            else
            {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                dos.writeBytes(postBody);
                dos.flush();
                dos.close();
            }
        }
        catch(Exception ex)
        {
            conn = null;
        }

        return conn;
    }
    
    /**
     * Acts only on a running task, and sets the new state before cancelling the future and closing
     * output, so the read loop stops on its next check. Example: contentLength = 5000 and
     * downloaded = 5000 gives STATE_COMPLETED even when cancelled is true. With contentLength = 0
     * the task can only pause or cancel.
     */
    public void stop(boolean cancelled)
    {
        if(state == DownloadTask.STATE_RUNNING)
        {
            if(contentLength > 0 && contentLength == downloaded)
            {
                state = STATE_COMPLETED;
            }
            else if(cancelled)
            {
                state = STATE_CANCELLED;
            }
            else
            {
                state = STATE_PAUSED;
            }

            if(future != null)
            {
                try
                {
                    future.cancel(true);
                }
                catch(Exception ex)
                {
                }

                future = null;
            }

            if(output != null)
            {
                try
                {
                    output.close();
                }
                catch(Exception ex)
                {
                }

                output = null;
            }

            DownloadManager.instance.onTaskReleased(this);
        }
    }

    /**
     * Compares canonical paths, which resolve '..' and symbolic links. The added separator stops a
     * sibling such as dir2/x from counting as inside dir.
     */
    private static boolean isWithin(File base, File file) throws IOException
    {
        String basePath = base.getCanonicalPath();
        if(!basePath.endsWith(File.separator))
            basePath += File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Does nothing unless state is below STATE_RUNNING, and a cancelled task needs force = true.
     * onTaskActivated is called before submission, so it precedes run().
     */
    public void start(boolean force)
    {
        if(state < STATE_RUNNING && (force || state != STATE_CANCELLED))
        {
            DownloadManager.instance.onTaskActivated(this);

            future = DownloadManager.instance.executor.submit(this);
        }
    }
    
    @Override
    public void run()
    {
        HttpURLConnection conn = null;
        // A task that was paused keeps its byte count, so the request resumes with a Range header.
        state = STATE_RUNNING;
        
        try
        {
            if(targetFile == null)
            {
                // The default file sits under Paths.landlordDir at the URL's path and query, as
                // URL.getFile returns both. A path resolving outside that directory, for example
                // through '..', fails the task.
                File candidate = new File(Paths.landlordDir, url.getFile());
                if(!isWithin(new File(Paths.landlordDir, "."), candidate))
                    throw new Exception("invalid target path");
                targetFile = candidate;
            }

            conn = openConnection();
            int rspCode = conn.getResponseCode();
            // 304 Not Modified: the target file is deleted and no body is read.
            if(rspCode == HttpURLConnection.HTTP_NOT_MODIFIED)
            {
                try
                {
                    targetFile.delete();
                }
                catch(Exception ex)
                {
                }
            }
            else
            {
                boolean redirected = false;
                // Only one redirect is followed, since a second 302 or 307 after reopening is
                // neither 200 nor 206 and ends in the error branch. A relative Location resolves
                // against the requested URL. contentLength and etag are reset because they
                // described the earlier response.
                if(rspCode == HttpURLConnection.HTTP_MOVED_TEMP || rspCode == 307)
                {
                    if(listener != null)
                    {
                    	String res = listener.checkResponse(conn, name);
                    	if(res != null) 
                    	{
                    		throw new Exception(res);
                    	}
                    }
                    
                    String location = conn.getHeaderField("Location");
                    if(!location.startsWith("http"))
                    {
                        redirectUrl = new URL(conn.getURL(), location);
                    }
                    else
                    {
                        redirectUrl = new URL(location);
                    }
                    
                    redirected = true;
                    this.contentLength = 0;
                    etag = null;
                }
                
                if(redirected)
                {
                    conn.disconnect();
                    conn = openConnection();
                    rspCode = conn.getResponseCode();
                }
                
                if(rspCode == HttpURLConnection.HTTP_OK || rspCode == HttpURLConnection.HTTP_PARTIAL)
                {
                    // Mode rw keeps existing bytes, so a 206 can append to a partial file.
                    output = new RandomAccessFile(targetFile, "rw");

                    if(rspCode == HttpURLConnection.HTTP_OK)
                    {
                        if(redirectUrl == null && listener != null)
                        {
                        	String res = listener.checkResponse(conn, name);
                        	if(res != null)
                        	{
                        		throw new Exception(res);
                        	}
                        }

                        etag = conn.getHeaderField("Etag");
                        // A 200 carries the whole body even if a Range was sent, so the file is
                        // truncated and counting restarts from zero.
                        output.setLength(0);
                        downloaded = 0; 
                        contentLength = conn.getContentLength();
                        if(contentLength < 0)
                            contentLength = 0;
                    }
                    else
                    {
                        // On 206, writing continues at the file's current length, which becomes
                        // the new downloaded count.
                        downloaded = output.length();
                        output.seek(downloaded);
                    }

                    int bytesRead = 0;
                    byte data[] = new byte[8192];
                    // Times are in microseconds, so the 1000 step below notifies the manager at
                    // most once per millisecond of copying.
                    long curTime = System.nanoTime() / 1000;
                    long lastUpdate = curTime;
                    BufferedInputStream input = new BufferedInputStream(conn.getInputStream());
                    // Ends at end of stream, when stop() changes state, or when stop() has cleared
                    // output. State is checked before each read and output after it.
                    while(state == STATE_RUNNING && (bytesRead = input.read(data)) >= 0 && output != null)
                    {
                        output.write(data, 0, bytesRead);
                        downloaded += bytesRead;
                        curTime = System.nanoTime() / 1000;
                        if(lastUpdate + 1000 <= curTime)
                        {
                            // notify download manager
                            
                            DownloadManager.instance.notifyTaskChanged(this);
                            
                            // save current timestamp
                            
                            lastUpdate = curTime;
                        }
                    }

                    try
                    {
                        output.close();
                        input.close();
                    }
                    catch(Exception ex)
                    {
                    }

                    if(state == STATE_RUNNING && listener != null)
                    {
                        listener.onFinished(name, targetFile, false);
                    }
                }
                else
                {
                    conn.disconnect();

                    throw new Exception("error response code");
                }
            }

            // Also reached after a 304, which finishes with no error message; a task stopped
            // during the read keeps the state stop() gave it, and stop() already freed its slot.
            if(state == STATE_RUNNING)
            {
                state = STATE_COMPLETED;
                DownloadManager.instance.onTaskFinished(this, null);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            
            // Covers bad paths, listener rejections, unexpected response codes and I/O failures.
            // The listener hears error = true, and the manager gets the exception's message.
            // output may be null here, so a failing close is ignored.
            state = STATE_ERROR;
            
            if(listener != null)
            {
                listener.onFinished(name, targetFile, true);
            }

            DownloadManager.instance.onTaskFinished(this, ex.getMessage());

            try
            {
                output.close();
            }
            catch(Exception ex2)
            {
            }
        }

        try
        {
            if(conn != null)
                conn.disconnect();
        }
        catch(Exception ex)
        {
        }

        output = null;
        future = null;
    }
}
