/*
 * Shows an image inserted in the editor and runs its transfer: it either uploads a local file and
 * receives its URLs, or downloads an image that already has URLs. The constructors pick the
 * direction, and init prepares the file, paints, texts, size and spinner before starting the
 * transfer. The state field is set by startUpload, startDownload, ensureLocalFile and the three
 * completion handlers, and it decides what drawSpan paints: the image, the image with a spinner
 * and message, or a reload icon with a failure message. Each state change and spinner frame is
 * passed to the inherited listener so the host can redraw. A tap inside the reload area of a
 * failed span restarts the transfer in its original direction.
 */
package editor.span;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.core.download.DownloadCallback;
import com.torbedor.iReader.core.download.MultipartUploader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.extension.view.MaterialProgressDrawable;
import com.torbedor.iReader.ui.view.widget.editor.bean.ImgInsertInfo;
import com.torbedor.iReader.uploadicon.UploadIconHelper;

import org.json.JSONObject;

/* SPAN 的内容绘制需要自己来负责
 * 这个类就返回需要绘制的大小区域
 */
 
public class ImageInsertSpan extends EditorSpan
{
    /* * * * * * * * * * * * * * * * * * *
     *   @ 自定义变量
     * * * * * * * * * * * * * * * * * * */
	
	private Bitmap image;
	private Paint  imagePaint;
	private Paint  backgroundPaint;
	
	private Paint  textPaint;
	/**
	 * Only the texts for the chosen direction are loaded; the others stay null and are never
	 * drawn.
	 */
	private String uploadingText;
	private String uploadFailText;
	private String downloadingText;
	private String downloadFailText;
	private String loadFailText;
	private String pathErrorText;
	/**
	 * Full widths of icon, gap and text, used to centre each message row horizontally in drawSpan.
	 */
	private int uploadingWidth;
	private int uploadFailWidth;
	private int downloadingWidth;
	private int downloadFailWidth;
	private int pathErrorWidth;
	/**
	 * Failure text actually drawn: the direction's own text, or the shorter loadFailText when the
	 * long one is wider than the span.
	 */
	private String failText;
	
	/**
	 * Tap area of the reload row in host coordinates, recomputed each time a failed span is drawn
	 * and read by isInReloadBounds.
	 */
	private Rect reloadBounds;
	private Drawable reloadIcon;
	private MaterialProgressDrawable progressDrawable;
	
	private ImgInsertInfo imgInsertInfo;
	private MultipartUploader uploader;
	
	/**
	 * Sends every spinner invalidation to the listener so the spinner animates; scheduling
	 * requests are ignored.
	 */
	private Drawable.Callback progressCallback;
	
	/**
	 * Zero until a transfer starts, then one of the STATE_ constants; drawSpan draws nothing while
	 * it is zero.
	 */
	private int state;
	
	/**
	 * Compressed copy of the local image; it is uploaded, shown as the preview and renamed into
	 * the cache on success.
	 */
	private String tempPath;
	
	
	
	private int imageWidth;
	private int imageHeight;
	/**
	 * Full text height from top to bottom, used to centre text rows against the icon and the span.
	 */
	private int textHeight;
	/**
	 * Source and destination rect for the bitmap, set by computeImageSize to the scaled image size
	 * at origin 0,0.
	 */
	private Rect imageRect = new Rect();
	
	/* * * * * * * * * * * * * * * * * * *
     *   @ 自定义常量
     * * * * * * * * * * * * * * * * * * */
	
	private static final int iconGap = Util.dipToPixel2(8);
    private static final int iconSize = Util.dipToPixel2(16);
    private static final int verticalPadding  = Util.dipToPixel2(5);
    /* * * 非可见元素的常量 * * */
    
    private static final int STATE_UPLOADING        = 1;  
    private static final int STATE_UPLOAD_FAILED    = 2;
    private static final int STATE_UPLOADED         = 3;
    private static final int STATE_DOWNLOADING      = 4;  
    private static final int STATE_DOWNLOAD_FAILED  = 5;
    private static final int STATE_PATH_ERROR       = 6;
    
    /* * * 实现类需自己维护的参数 * * */
    
    private int width;
    /**
     * Span size, at least 100dp in each direction and grown to the scaled image; getSpanWidth and
     * getSpanHeight return these.
     */
    private int height;

    /* * * * * * * * * * * * * * * * * * *
     *   @ 构造、初始化
     * * * * * * * * * * * * * * * * * * */
    
    /** 上传构造函数 */
    public ImageInsertSpan(String path, String circleId)
    {
        imgInsertInfo = new ImgInsertInfo();
        imgInsertInfo.mLocalPath = path;
        imgInsertInfo.mCircleId  = circleId;
        // A new span built from a path always uploads.
        init(true);
    }
    
    /** 由已有图片信息构造，没有图片地址时上传 */
    public ImageInsertSpan(ImgInsertInfo imgInfo)
    {
        this.imgInsertInfo = imgInfo;
        // Uploads only when the info has no image URLs; otherwise it downloads from showImgurl.
        init(!imgInsertInfo.hasImageUrls());
    }
    
    private void init(boolean upload)
    {
        // Must run before computeImageSize so the dimensions are read from the compressed file
        // that replaces a camera shot.
        prepareLocalImage(upload);
        
        backgroundPaint = new Paint();
        backgroundPaint.setColor(APP.getResources().getColor(R.color.color_fff5f5f5));
        
        imagePaint = new Paint();
        
        textPaint  = new Paint();
        textPaint.setTextSize(Util.dipToPixel2(13));
        textPaint.setAntiAlias(true);
        textPaint.setColor(APP.getResources().getColor(R.color.color_A6222222));
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        textHeight = (int)(metrics.bottom - metrics.top);
        
        if(upload)
        {
            uploadingText   = APP.getString(R.string.editor_zyimgspan_uploading);
            uploadFailText  = APP.getString(R.string.editor_zyimgspan_uploadfail);
            pathErrorText   = APP.getString(R.string.editor_zyimgspan_path_error);
        }
        else
        {
            downloadingText  = APP.getString(R.string.editor_zyimgspan_downloading);
            downloadFailText = APP.getString(R.string.editor_zyimgspan_downloadfail);
        }
        // Short fallback failure text, used by both directions when the full text does not fit.
        loadFailText = APP.getString(R.string.editor_zyimgspan_loadfailsimple);
        
        initProgressDrawable();
        reloadIcon = APP.getResources().getDrawable(R.drawable.zyeditor_span_reload);
        int reloadIconSize = Util.dipToPixel2(20);
        reloadIcon.setBounds(0, 0, reloadIconSize, reloadIconSize);
        
        // Must precede the width checks below, because getSpanWidth returns the width set here.
        computeImageSize(upload);
        
        if(upload)
        {
            uploadingWidth = iconSize + iconGap + (int)textPaint.measureText(uploadingText);
            
            failText       = uploadFailText;
            uploadFailWidth = reloadIcon.getIntrinsicWidth() + iconGap + (int)textPaint.measureText(failText);
            //如果失败的文字太长了，把宽度变短，换一个短点的文字
            if(uploadFailWidth > getSpanWidth())
            {
                failText    = loadFailText;
                uploadFailWidth = reloadIcon.getIntrinsicWidth() + iconGap + (int)textPaint.measureText(failText);
            }
            
            // The path error row has no icon, so its width is the text alone.
            pathErrorWidth = (int)textPaint.measureText(pathErrorText);
        }
        else
        {
            downloadingWidth = iconSize + iconGap + (int)textPaint.measureText(downloadingText);
            
            failText          = downloadFailText;
            downloadFailWidth = reloadIcon.getIntrinsicWidth() + iconGap + (int)textPaint.measureText(failText);
            //如果失败的文字太长了，把宽度变短，换一个短点的文字
            if(downloadFailWidth > getSpanWidth())
            {
                failText          = loadFailText;
                downloadFailWidth = reloadIcon.getIntrinsicWidth() + iconGap + (int)textPaint.measureText(failText);
            }
        }
        
        computeOffset();
        reloadBounds = new Rect();
        
        if(upload)
        {
            // The transfer starts last because startUpload loads the preview at imageWidth by
            // imageHeight computed above.
            startUpload();
        }
        else
        {
            startDownload();
        }
    }
    
    /** 上传时拷贝图片准备 */
    private void prepareLocalImage(boolean upload)
    {
        //本地图片为临时图片路径时，压缩出一份新图片并删除原文件
        if(upload && !StringUtil.isEmpty(imgInsertInfo.mLocalPath) && UploadIconHelper.cameraImagePath.equals(imgInsertInfo.mLocalPath) && FILE.isExist(imgInsertInfo.mLocalPath))
        {
            // Appending the current time makes the name passed to compressImage differ between
            // calls for the same camera path.
            String hash = imgInsertInfo.mLocalPath + System.currentTimeMillis();
            tempPath = UploadIconHelper.compressImage(imgInsertInfo.mLocalPath, String.valueOf(hash.hashCode()));
            if(FILE.isExist(tempPath))
            {
                // The camera file is deleted only once the compressed copy exists; if compression
                // fails tempPath is cleared and the original is kept.
                FILE.deleteFileSafe(imgInsertInfo.mLocalPath);
                imgInsertInfo.mLocalPath = tempPath;
            }
            else
            {
                tempPath = "";
            }
        }
    }
    
    private void initProgressDrawable()
    {
        progressDrawable = new MaterialProgressDrawable(APP.getAppContext());
        progressDrawable.setBackgroundColor(ThemeManager.getInstance().getColor(R.color.theme_color_font));
        progressDrawable.setColorSchemeColors(ThemeManager.getInstance().getColor(R.color.theme_color_font));
        
        int strokeWidth = Util.dipToPixel2(2);
        // With a 16dp box and a 2dp stroke the ring radius is (16 - 4) / 2 = 6dp, so the stroke
        // stays inside the box.
        progressDrawable.setSizeParameters(iconSize, iconSize, (iconSize - 2 * strokeWidth) / 2, strokeWidth, 0, 0);
        progressDrawable.setAlpha(255);
        progressDrawable.setBounds(0, 0, iconSize, iconSize);
        
        progressCallback = new Drawable.Callback() {

            @Override
            public void invalidateDrawable(@NonNull Drawable who)
            {
                if(listener != null)
                {
                    listener.onStateChanged(ImageInsertSpan.this);
                }
            }
            
            @Override
            public void scheduleDrawable(@NonNull Drawable who, @NonNull Runnable what, long when)
            {
                
            }
            
            @Override
            public void unscheduleDrawable(@NonNull Drawable who, @NonNull Runnable what)
            {
                
            }
            
        };
        progressDrawable.setCallback(progressCallback);
    }
    
    private void computeImageSize(boolean upload)
    {                
        // Images wider than 134dp are scaled up to the full available width.
        int targetSize = Util.dipToPixel2(134);
        // Default span is a 100dp square, kept unchanged when spanWidth is not positive; the image
        // size then stays zero.
        width  = Util.dipToPixel2(100);
        height = width;
        
        if(spanWidth <= 0)
        {
            return;
        }
        
        //上传的和下载的获取图片宽高方式不同
        if(upload)
        {
            if(!StringUtil.isEmpty(imgInsertInfo.mLocalPath) && FILE.isExist(imgInsertInfo.mLocalPath))
            {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // Only outWidth and outHeight are read from the options; they are also stored in
                // the info.
                BitmapFactory.decodeFile(imgInsertInfo.mLocalPath, opts);
                imageWidth  = opts.outWidth;
                imageHeight = opts.outHeight;
                
                imgInsertInfo.width  = imageWidth;
                imgInsertInfo.height = imageHeight;
            }
        }
        else
        {
            if(imgInsertInfo != null)
            {
                imageWidth  = imgInsertInfo.width;
                imageHeight = imgInsertInfo.height;
            }
        }
        
        int maxWidth     = spanWidth - innerPadding * 2;
        // The height limit keeps a 9:16 ratio to the width, e.g. maxWidth 900px gives maxHeight
        // 1600px.
        int maxHeight    = maxWidth * 16 / 9;  
        
        //宽度大于 134dp 的图片放大到最大宽度，再按比例限制在最大宽高之内
        if(imageWidth > targetSize && imageWidth < maxWidth)
        {
            // Example with maxWidth 900: a 450x300 image gives rate 0.5 and becomes 900x600.
            float rate  = (imageWidth + 0.0f) / maxWidth;
                  imageWidth = maxWidth;
                  imageHeight = (int)((imageHeight) / rate);
        }
        
        if(imageHeight > maxHeight)
        {
            // Example with maxHeight 1600: a 900x2000 image gives rate 1.25 and becomes 720x1600.
            float rate   = (imageHeight + 0.0f) / maxHeight;
                  imageHeight = maxHeight;
                  imageWidth  = (int)((imageWidth) / rate);
        }
        
        // Images still wider than the limit are scaled down to maxWidth, keeping their ratio.
        if(imageWidth > maxWidth)
        {
            float rate  = (imageWidth + 0.0f) / maxWidth;
                  imageWidth = maxWidth;
                  imageHeight = (int)((imageHeight) / rate);
        }
        
        // The span grows to the scaled image but never below 100dp, so a smaller image is centred
        // on the background in drawImage.
        if(width < imageWidth)
        {
            width = imageWidth;
        }
        
        if(height < imageHeight)
        {
            height = imageHeight;
        }
        
        imageRect = new Rect(0, 0, imageWidth, imageHeight);
    }

    /* * * * * * * * * * * * * * * * * * *
	 *  @ get\set 函数
	 * * * * * * * * * * * * * * * * * * */

	public ImgInsertInfo getImgInsertInfo()
	{
		return imgInsertInfo;
	}
	
	/* * * * * * * * * * * * * * * * * * *
	 *  @ 上传
	 * * * * * * * * * * * * * * * * * * */
	
	/** 如果没有拷贝本地文件就拷贝一份 */
	private boolean ensureLocalFile()
	{	    
	    if(StringUtil.isEmpty(imgInsertInfo.mLocalPath) || !FILE.isExist(imgInsertInfo.mLocalPath))
        {
	        // A missing or empty local path ends in the path error state; startUpload then returns
	        // without uploading.
	        state = STATE_PATH_ERROR;
	        return false;
        }
	    
	    //如果没有拷贝本地文件就拷贝一份
	    if(StringUtil.isEmpty(tempPath) || !tempPath.equals(imgInsertInfo.mLocalPath))
        {
	        // Compresses again unless tempPath already names the local file, as it does after
	        // prepareLocalImage has replaced a camera shot.
	        tempPath = UploadIconHelper.compressImage(imgInsertInfo.mLocalPath, String.valueOf(imgInsertInfo.mLocalPath.hashCode()));
        }
	    
	    return true;
	}
	
	private void startUpload()
	{
	    if(!ensureLocalFile())
        {
	        return;
        }
	    
		String url = URL.URL_EDITOR_IMG_UPLOAD + imgInsertInfo.mCircleId;
		
		
		// A retry cancels any earlier uploader before creating a new one.
		if(uploader != null)
		{
			uploader.cancelUpload();
		}		
        
		uploader = new MultipartUploader();
		uploader.setListener(new DownloadCallback() {
            
            @Override
			public void onEvent(final int type, final Object obj)
			{
				switch (type)
	            {
	                case 0:// 上传失败
	                {
				        // Each handled event is posted to the UI thread before it changes state or
				        // notifies the listener.
				        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
	                        
				            @Override
				            public void run()
				            {
				                onUploadFailed();
				            }
				            
				        });
				        break;
	                }
	                
	                case 5:// 上传成功
	                {
	                    IreaderApplication.getInstance().runOnUiThread(new Runnable() {
	                        
	                        @Override
	                        public void run()
	                        {
	                            boolean hasUrls = false;
	                            try
                                {
                                    JSONObject jsonObj = new JSONObject(String.valueOf(obj));
                                    // Success needs code 0 and both URLs; a missing body or bad
                                    // JSON throws into the empty catch, leaves hasUrls false and
                                    // ends in upload failure.
                                    if (jsonObj.optInt("code") == 0)
                                    {
                                        if (imgInsertInfo == null)
                                        {
                                            imgInsertInfo = new ImgInsertInfo();
                                        }
                                        
                                        JSONObject body = jsonObj.optJSONObject("body");
                                        imgInsertInfo.showImgurl = body.optString("showImgurl");
                                        imgInsertInfo.saveImgurl = body.optString("saveImgurl");
                                     
                                        if (imgInsertInfo.hasImageUrls())
                                        {                                            
                                            hasUrls = true;
                                            
                                            //本地压缩图改名为 showImgurl 对应的缓存路径
                                            String iconPath = PluginRely.getDownloadFullIconPathHashCode(imgInsertInfo.showImgurl);
                                            // The compressed file moves to the cache path of
                                            // showImgurl, the same path startDownload uses for
                                            // that URL, and the image is reloaded from there.
                                            FILE.rename(tempPath, iconPath);
                                            image = VolleyLoader.getInstance().get(APP.getAppContext(), iconPath, imageWidth, imageHeight);
                                        }
                                        
                                    }
                                    
                                } 
                                catch (Exception ex)
                                {
                                    
                                }
	                            
	                            if(hasUrls)
	                            {
	                                onImageLoaded();
	                            }
	                            else
	                            {
	                                onUploadFailed();
	                            }
	                        }
	                    });
	                    break;
	                }
	                
	                default:
	                    break;
	            }
            }
        });
		
		// The preview comes from the compressed copy, so the image shows dimmed while the upload
		// runs.
		image = VolleyLoader.getInstance().get(APP.getAppContext(), tempPath, imageWidth, imageHeight);						
		uploader.initUpload(tempPath, url, "upfile", false);
		progressDrawable.start();
		state = STATE_UPLOADING;
		uploader.uploadChunk();
	}
	
	/* * * * * * * * * * * * * * * * * * *
	 *  @ 下载
	 * * * * * * * * * * * * * * * * * * */
	
	private void startDownload()
	{
		// Without a showImgurl the download fails at once and the reload icon is shown.
		if(imgInsertInfo == null || StringUtil.isEmpty(imgInsertInfo.showImgurl))
		{
		    onDownloadFailed();
		    return;
		}
		
		progressDrawable.start();
		state = STATE_DOWNLOADING;
		
		String iconPath = PluginRely.getDownloadFullIconPathHashCode(imgInsertInfo.showImgurl);
        VolleyLoader.getInstance().get(imgInsertInfo.showImgurl, iconPath, new ImageListener() {

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate)
            {
                // Bitmaps that are missing, recycled or for another cache key count as a failed
                // download.
                if(response.mBitmap != null && !response.mBitmap.isRecycled() && response.mCacheKey.equalsIgnoreCase(iconPath))
                {
                    image = response.mBitmap;
                    onImageLoaded();
                }
                else
                {
                    onDownloadFailed();
                }
            }
            
            @Override
            public void onErrorResponse(ErrorVolley error)
            {
                onDownloadFailed();
            }
            
        });
	}
	
	/* * * * * * * * * * * * * * * * * * *
	 *  @ 图片加载完成
	 * * * * * * * * * * * * * * * * * * */
	
    private void onUploadFailed()
    {
        progressDrawable.stop();
        state = STATE_UPLOAD_FAILED;
        
        if(StringUtil.isEmpty(tempPath) || !tempPath.equals(imgInsertInfo.mLocalPath))
        {
            FILE.delete(tempPath); 
        }
        
        if(listener != null)
        {
            listener.onStateChanged(this); 
        }
    }
    
    private void onImageLoaded()
    {
        progressDrawable.stop();
        state = STATE_UPLOADED;
        
        if(listener != null)
        {
            listener.onStateChanged(this); 
        }
    }
    
    private void onDownloadFailed()
    {
        progressDrawable.stop();
        state = STATE_DOWNLOAD_FAILED;
        
        if(listener != null)
        {
            listener.onStateChanged(this); 
        }
    }
    
	/* * * * * * * * * * * * * * * * * * *
	 *  @ 停止上传
	 * * * * * * * * * * * * * * * * * * */
	
	public void onRemove()
	{
	    // Only an upload in progress is cancelled; a running download is left alone.
	    if(STATE_UPLOADING == state)
        {
	        if(uploader != null)
	        {
	            uploader.cancelUpload();
	        }
	        
	        if(progressDrawable != null)
	        {
	            progressDrawable.stop();
	        }
        }
	}
	
	/* * * * * * * * * * * * * * * * * * *
	 *  @ 点击交互
	 * * * * * * * * * * * * * * * * * * */
	
	private boolean isInReloadBounds(int x, int y)
    {
        // The reload area responds only in the two failed states, and its edges are excluded by
        // the strict comparisons.
        if((STATE_UPLOAD_FAILED == state || STATE_DOWNLOAD_FAILED == state)
                && x > reloadBounds.left && x < reloadBounds.right
                && y > reloadBounds.top && y < reloadBounds.bottom)
        {
            return true;
        }
        
        return false;
    }
	
	@Override
	public boolean hitCloseButton(int x, int y)
	{
	    // The close button is checked first, and a tap in the reload area also counts as a hit.
	    boolean touched = super.hitCloseButton(x, y);
	    if(!touched)
	    {
	    	touched = isInReloadBounds(x, y);
	    }
	    
	    return touched;
	}
	
	@Override
	public boolean tryClose(int x, int y)
	{
	    boolean touched = super.tryClose(x, y);
	    
	    // A reload tap retries in the span's direction: upload after an upload failure, download
	    // after a download failure.
	    if(!touched && isInReloadBounds(x, y))
        {
	        touched = true;
	        if(STATE_UPLOAD_FAILED == state)
            {
	            startUpload();
            }
	        else if(STATE_DOWNLOAD_FAILED == state)
            {
	            startDownload();
            }
        }
	    
	    return touched;
	}
	
	/* * * * * * * * * * * * * * * * * * *
	 *  @ 绘制
	 * * * * * * * * * * * * * * * * * * */
	
	private void drawImage(Canvas canvas)
	{
	    // While downloading, or with no usable bitmap, only the background rectangle is drawn.
	    if((STATE_UPLOADING == state || STATE_UPLOAD_FAILED == state || STATE_UPLOADED == state)
                && image != null && !image.isRecycled())
	    {
            // Alpha 38 of 255 dims the image during upload and after a failure; only a finished
            // image is opaque.
            imagePaint.setAlpha(STATE_UPLOADED == state ? 255 : 38);
            
            int diffX = width - imageWidth;
            int diffY = height - imageHeight;
            
            // An image that fills the span exactly needs no background or offset.
            if(diffX == 0 && diffY == 0)
            {
            	//图片绘制基于左上角，故用bounds
                canvas.drawBitmap(image, imageRect, imageRect, imagePaint);
            }
            else
            {
                canvas.drawRect(0, 0, getSpanWidth(), getSpanHeight(), backgroundPaint);
                
                //图片在背景中居中
                canvas.save();
                // Half the leftover space centres the image, e.g. a 60px image in a 100px span is
                // shifted 20px.
                canvas.translate(diffX / 2, diffY / 2);
                
                //图片绘制基于左上角，故用bounds
                canvas.drawBitmap(image, imageRect, imageRect, imagePaint);
                
                canvas.restore();
            }
        }
            else
            {
                canvas.drawRect(0, 0, getSpanWidth(), getSpanHeight(), backgroundPaint);
            }
    }
	
	@Override
	public void drawSpan(@NonNull Canvas canvas, CharSequence text, @IntRange(from = 0) int start, @IntRange(from = 0) int end, float x, int top, int y, int bottom, @NonNull Paint paint)
	{    
	    if(STATE_UPLOADED == state)
	    {
	        drawImage(canvas);
	    }
	    else if(STATE_UPLOADING == state || STATE_DOWNLOADING == state)
	    {
	        drawImage(canvas);
	        
	        int textWidth = STATE_UPLOADING == state ? uploadingWidth : downloadingWidth;
	        
            // The row is centred horizontally, falling back to the left edge when it is wider than
            // the span.
            int x2 = getSpanWidth() > textWidth ? (getSpanWidth() - textWidth) / 2 : 0;
            
            int y2 = (getSpanHeight() - iconSize) / 2;
            
            canvas.save();
            canvas.translate(x2, y2);
            
            progressDrawable.draw(canvas);
                   
            // Moves past the spinner and sets the baseline so the text box is centred on the 16dp
            // spinner; ascent is negative, so subtracting it moves down.
            canvas.translate(iconSize + iconGap, (iconSize - textHeight) / 2 - textPaint.ascent());
            canvas.drawText(STATE_UPLOADING == state ? uploadingText : downloadingText, 0, 0, textPaint);
                       
            canvas.restore();
	    }
	    else if(STATE_UPLOAD_FAILED == state || STATE_DOWNLOAD_FAILED == state)
	    {
	        drawImage(canvas);
	        
	        int textWidth = STATE_UPLOAD_FAILED == state ? uploadFailWidth : downloadFailWidth;
	        
            int x2 = getSpanWidth() > textWidth ? (getSpanWidth() - textWidth) / 2 : 0;
            
            int y2 = (getSpanHeight() - reloadIcon.getIntrinsicHeight()) / 2;
            
            canvas.save();            
            canvas.translate(x2, y2);
                        
            // The tap area is shifted by the inherited bounds origin into host coordinates, is
            // textWidth wide and is padded by 5dp above and below the icon.
            reloadBounds.left   = bounds.left + x2;
            reloadBounds.top    = bounds.top + y2 - verticalPadding;
            reloadBounds.right  = reloadBounds.left + textWidth;
            reloadBounds.bottom = reloadBounds.top + reloadIcon.getIntrinsicHeight() + verticalPadding * 2;
            
            reloadIcon.draw(canvas);
            
            canvas.translate(reloadIcon.getIntrinsicWidth() + iconGap, (reloadIcon.getIntrinsicHeight() - textHeight) / 2 - textPaint.ascent());
            canvas.drawText(failText, 0, 0, textPaint);
            
            canvas.restore();
	    }
	    else if(STATE_PATH_ERROR == state)
	    {
	        drawImage(canvas);
	        
	        int x2 = getSpanWidth() > pathErrorWidth ? (getSpanWidth() - pathErrorWidth) / 2 : 0;
	        
	        // Baseline that centres the text box vertically in the span.
	        float y2 = (getSpanHeight() - textHeight) / 2 - textPaint.ascent();
	        
            canvas.save();
	        canvas.translate(x2, y2);
	        
	        canvas.drawText(pathErrorText, 0, 0, textPaint);
	                
	        canvas.restore();
	    }
	}
    
    /* * * * * * * * * * * * * * * * * * *
     *   @ 重写父类函数
     * * * * * * * * * * * * * * * * * * */

    @Override
    public int getSpanHeight()
    {
        return height;
    }
    
    @Override
    public int getSpanWidth()
    {
        return width;
    }
    
    @Override
    public int getMarginLeft()
    {
        return smallGap;
    }
    
    @Override
    public int getMarginRight()
    {
        return smallGap;
    }
	
}
