/*
 * Launches a document in an external office viewer and passes the reading settings as intent
 * extras. Callers set options through the OfficeOpener setters in any order and then call
 * openInWps. Each setter only stores a field, and every field is read at that call and keeps its
 * value for later opens on the same instance. openInWps checks that the file exists, builds the
 * extras bundle and a view intent aimed at a fixed activity, picks a content or file URI by API
 * level, and starts it. It returns false on any failure it catches.
 */
package com.torbedor.iReader.office;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.io.File;

public class WpsOpener implements OfficeOpener
{
    private final Context context;

    /**
     * This is read only through modeToString, where 0 and any unknown value mean Normal.
     */
    private int openMode = 0;
    private boolean sendSaveBroad = false;
    private boolean sendCloseBroad = false;
    private String thirdPackage = "";
    private boolean clearBuffer = false;
    private boolean clearTrace = false;
    private boolean clearFile = false;
    /**
     * A fraction of the document (0.4 for 40%), multiplied by 100 when it is sent.
     */
    private float progress = 0.0f;
    private boolean autoJump = false;

    private String savePath = "";

    public WpsOpener(Context context)
    {
        this.context = context;
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void setOpenMode(int openMode)
    {
        this.openMode = openMode;
    }

    @Override
    public void setSendSaveBroad(boolean sendSaveBroad)
    {
        this.sendSaveBroad = sendSaveBroad;
    }

    @Override
    public void setSendCloseBroad(boolean sendCloseBroad)
    {
        this.sendCloseBroad = sendCloseBroad;
    }

    @Override
    public void setThirdPackage(String thirdPackage)
    {
        this.thirdPackage = thirdPackage;
    }

    @Override
    public void setClearBuffer(boolean clearBuffer)
    {
        this.clearBuffer = clearBuffer;
    }

    @Override
    public void setClearTrace(boolean clearTrace)
    {
        this.clearTrace = clearTrace;
    }

    @Override
    public void setClearFile(boolean clearFile)
    {
        this.clearFile = clearFile;
    }

    @Override
    public void setProgress(float progress)
    {
        this.progress = progress;
    }

    @Override
    public void setAutoJump(boolean autoJump)
    {
        this.autoJump = autoJump;
    }

    @Override
    public void setSavePath(String savePath)
    {
        this.savePath = savePath;
    }

    /**
     * Stored as a factor: setZoomScale(150) keeps 1.5, which is the value sent as ViewScale.
     */
    private float zoomScale = 1.0f;

    @Override
    public void setZoomScale(int zoomScale)
    {
        this.zoomScale = zoomScale / 100f;
    }

    @Override
    public void setScrollX(int scrollX)
    {
        this.scrollX = scrollX;
    }

    @Override
    public void setScrollY(int scrollY)
    {
        this.scrollY = scrollY;
    }

    private int scrollX = 0;

    private int scrollY = 0;

    private String filePath = "";

    @Override
    public boolean openInWps(String filePath)
    {
        this.filePath = filePath;

        File file = new File(this.filePath);
        // A missing file fails before any intent is built, so the viewer is never handed a path
        // that does not exist.
        if (file == null || !file.exists())
        {
            return false;
        }

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("OpenMode", modeToString(openMode));
        bundle.putBoolean("SendSaveBroad", sendSaveBroad);
        bundle.putBoolean("SendCloseBroad", sendCloseBroad);
        bundle.putString("ThirdPackage", thirdPackage);
        bundle.putBoolean("ClearBuffer", clearBuffer);
        bundle.putBoolean("ClearTrace", clearTrace);
        bundle.putBoolean("ClearFile", clearFile);
        bundle.putBoolean("AutoJump", autoJump);
        // progress is a fraction (0.4 for 40%); WPS takes a percentage, as OfficeCloseReceiver
        // reads it back.
        bundle.putFloat("ViewProgress", progress * 100f);
        bundle.putFloat("ViewScale", zoomScale);
        bundle.putInt("ViewScrollX", scrollX);
        bundle.putInt("ViewScrollY", scrollY);
        // SavePath is left out entirely when empty rather than sent as an empty string.
        if (!TextUtils.isEmpty(savePath))
        {
            bundle.putString("SavePath", savePath);
        }
        // NEW_TASK lets the fallback context.startActivity work from a context that is not an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setClassName("cn.wps.moffice_eng", "cn.wps.moffice.documentmanager.PreStartActivity2");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try
            {
                Uri uriForFile = FileProvider.getUriForFile(context, "com.vellelor.xincao.likan.provider", file);
                intent.setData(uriForFile);
            } catch (IllegalArgumentException e)
            {
                LOG.e(e);
                return false;
            }
        } else
        {
            intent.setData(Uri.fromFile(file));
        }
        intent.putExtras(bundle);

        try
        {
            // With a current activity, the viewer is started for a result with request code 8464;
            // otherwise the stored context starts it.
            if (APP.getCurrActivity() != null)
            {
                APP.getCurrActivity().startActivityForResult(intent, 8464);
            } else
            {
                context.startActivity(intent);
            }
            return true;
        } catch (ActivityNotFoundException e)
        {
            LOG.e(e);
            return false;
        }
    }

    /**
     * Maps 1, 2 and 3 to ReadOnly, ReadMode and SaveOnly; OfficeManager always passes 2.
     */
    private String modeToString(int mode)
    {
        String modeStr = "";
        switch (mode)
        {
        case 1:
            modeStr = "ReadOnly";
            break;
        case 2:
            modeStr = "ReadMode";
            break;
        case 3:
            modeStr = "SaveOnly";
            break;
        default:
            modeStr = "Normal";
            break;
        }
        return modeStr;
    }

}
