/*
 * Base runnable for image work. When the request skips the cache and no file exists at its tag
 * path, run downloads the URL to that path and then reports the path and key to the request's
 * target. cancel clears the active flag, which run checks before doing anything.
 */
package com.velrodex.sms;

import android.content.Context;

public class ImageTask implements Runnable{
    protected boolean active = true;
    private Context context;
    private ImageRequest request;
    public ImageTask(Context context, ImageRequest request){
        this.request = request;
        this.context = context;
    }

    public ImageRequest getRequest() {
        return request;
    }

    public void setRequest(ImageRequest request) {
        this.request = request;
    }

    /**
     * Cancel the task
     */
    public void cancel() {
        active = false;
        // Also clears the listener's enabled flag, if there is a listener.
        if(request.getListener()!=null){
            request.getListener().enabled=false;
        }

    }

    @Override
    public void run() {
        // Thread.interrupted also clears the thread's interrupt status.
        if(!active||Thread.interrupted()){
            return;
        }
        if(getRequest().isSkipCache()&&!AppHelper.fileExists(getRequest().getTag())){
            try {
                FileUtil.downloadFile(getRequest().getUrl(), getRequest().getTag(), AppPreferences.getAccountName(context),AppPreferences.getUsername(context) ,getRequest().getListener());
                if(getRequest().getTarget()!=null){
                    getRequest().getTarget().onSaved( getRequest().getTag(),getRequest().getKey());
                }
            } catch (Exception e) {
                // A failed download is only printed; onSaved is skipped and run returns normally.
                e.printStackTrace();
            }
        }
    }
}
