package ad.view2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ad.util.DeviceUtils;

import ads.AdCandidate;
import ads.AdResource;

import java.io.File;

/** An ad of one picture, shown to fill the container; a tap on it is the ad's click. */
public class ImageAdView extends AdViewBase {

    public ImageAdView(Activity activity, String positionId, ViewGroup container, AdCandidate candidate) {
        super(activity, positionId, container, candidate);
    }

    @Override
    protected View createView() {
        AdResource res = adInfo.getAdInfo().getResource();
        File file = DeviceUtils.getCachedFile(res.getUrl(), res.getType());
        Bitmap bitmap = file == null ? null : BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            return null;
        }
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageBitmap(bitmap);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdClick();
            }
        });
        return image;
    }
}
