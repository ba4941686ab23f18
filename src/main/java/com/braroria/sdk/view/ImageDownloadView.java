/*
 * Shows a remote image in a child ImageView, with a small centred spinner while the image is
 * fetched through the ImageDownloadManager singleton. A URL set through setImageUrl or one of its
 * variants is looked up in the memory cache first. If that misses, it is decoded from the file
 * cache, unless ignoreCacheFile is set; otherwise a download is requested, and the shared listener
 * shows the result only if its URL still matches imageUrl. Loading follows window visibility:
 * attaching or becoming visible reloads imageUrl, while detaching or hiding cancels the download
 * and clears the image. A loaded bitmap can get a reflection or be composited with a mask and
 * cover resource, and the view can resize one dimension to the image's aspect ratio.
 */
package com.braroria.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.braroria.sdk.imagedownloader.ImageDownloadManager;
import com.braroria.sdk.log.SmartLog;
import com.braroria.sdk.util.DensityUtil;

public class ImageDownloadView extends RelativeLayout {

    private static final String TAG = ImageDownloadView.class.getSimpleName();

    /**
     * Current URL, empty when no remote image is wanted; the download listener compares results
     * against it, and the visibility callbacks reload it.
     */
    private String imageUrl = "";
    private ImageView imageView;
    private Drawable defaultDrawable;
    private int defaultResId = 0;
    /**
     * Resource ids for the mask and cover drawn by createCoverImage, with 0 meaning none; if
     * either is nonzero, setImage(Bitmap) composites instead of applying reflection and
     * stretching.
     */
    private int maskResId = 0;
    private int coverImageId = 0;
    /**
     * Inset in pixels of the image inside the mask or cover canvas; an empty URL resets it to 0.
     */
    private int padding = 0;
    private ProgressBar progressView;
    /**
     * True only while imageView shows a bitmap produced by setImage(Bitmap), which releaseBitmap()
     * then recycles; bitmaps passed in through setImageBitmap stay unflagged and are never
     * recycled here.
     */
    private boolean releaseBitmap = false;
    private Paint coverPaint = new Paint();

    public static final int STRETCHABLE_NONE = 0;
    public static final int STRETCHABLE_WIDTH = 1;
    public static final int STRETCHABLE_HEIGHT = 2;
    /**
     * Holds one of the STRETCHABLE_ constants; WIDTH or HEIGHT makes setImage(Bitmap) rewrite that
     * layout dimension from the other one and the image's aspect ratio.
     */
    private int stretchable = STRETCHABLE_NONE;
    /**
     * While false, setImage(String) only records the URL; onVisible also checks it to avoid
     * loading twice.
     */
    private boolean isVisible = false;
    /**
     * Decode bounds handed unchanged to the file cache lookup and to download requests.
     */
    private int maxImageWidth = 0;
    private int maxImageHeight = 0;
    private boolean reflectionEffect = false;
    private boolean clickableOnSelected = false;
    private boolean ignoreRequestLayout = false;
    private boolean ignoreCacheFile = false;
    private boolean needParentInvalidate = false;

    public ImageDownloadView(Context context) {
        super(context);
        init();
    }

    public ImageDownloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The image fills the layout and the spinner is centred and starts invisible; it is added
     * second, so it draws above the image.
     */
    private void init() {
        imageView = new ImageView(getContext());
        imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView);

        progressView = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
        LayoutParams pParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        pParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressView.setLayoutParams(pParams);
        progressView.setVisibility(View.INVISIBLE);
        addView(progressView);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    public void setMaxImageSize(int width, int height) {
        maxImageWidth = width;
        maxImageHeight = height;
    }

    public void setReflectionEffect(boolean on) {
        this.reflectionEffect = on;
    }

    public void setScaleType(ImageView.ScaleType type) {
        imageView.setScaleType(type);
    }

    private void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressView.setVisibility(View.INVISIBLE);
    }

    /**
     * While set, every requestLayout() is dropped, including the ones setImage(Bitmap) makes after
     * changing a stretchable dimension.
     */
    public void ignoreRequestLayout(boolean ignore) {
        this.ignoreRequestLayout = ignore;
    }

    /**
     * use only bitmap caching
     */
    public void ignoreCacheFile(boolean ignore) {
        this.ignoreCacheFile = ignore;
    }

    public void needParentInvalidate(boolean need) {
        this.needParentInvalidate = need;
    }

    @Override
    public void requestLayout() {
        if (!ignoreRequestLayout) {
            super.requestLayout();
        }
    }

    /**
     * clickable only when selected
     */
    public void setClickableOnSelected(boolean set) {
        // Enabling applies the rule at once from the current selected state; disabling leaves
        // clickability as it is.
        clickableOnSelected = set;
        if (set) {
            if (isSelected()) {
                setClickable(true);
            } else {
                setClickable(false);
            }
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // Clickability is updated before the superclass stores the new selected state.
        if (clickableOnSelected) {
            if (selected) {
                setClickable(true);
            } else {
                setClickable(false);
            }
        }
        super.setSelected(selected);
    }

    /**
     * The ImageView is cleared before recycle so it never draws a recycled bitmap; the flag is
     * reset in every case, so a second call does nothing.
     */
    public void releaseBitmap() {
        if (releaseBitmap) {
            Drawable drawable = imageView.getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                imageView.setImageBitmap(null);
                BitmapDrawable bdrawable = (BitmapDrawable) drawable;
                Bitmap bm = bdrawable.getBitmap();
                if (bm != null) {
                    bm.recycle();
                }
            }
            SmartLog.i(TAG, "Image Released");
        }
        releaseBitmap = false;
    }

    /**
     * One listener serves every request from this view, which lets cancelDownload(mImageListener)
     * drop this view's pending request. After switching from URL A to B, a late result for A fails
     * the equals check and is discarded, and the spinner is hidden either way.
     */
    private ImageDownloadManager.ImageDownloadManagerListener mImageListener = new ImageDownloadManager.ImageDownloadManagerListener() {
        @Override
        public void onImageDownloadComplete(String message, ImageDownloadManager.ImageInfo imageInfo) {
            if (message == ImageDownloadManager.STATE_IMAGE_DOWNLOAD_COMPLETE) {
                if (imageUrl.equals(imageInfo.imageURL)) {
                    setImage(imageInfo.bitmap);
                }

            } else {
                SmartLog.e(TAG, "Image download fail.");
            }
            hideProgress();
        }
    };

    /**
     * With no URL it only clears isVisible, leaving a default image in place; otherwise it frees
     * the bitmap and cancels the download but keeps imageUrl, so onVisible can reload it.
     */
    private void onInvisible() {
        isVisible = false;
        if (imageUrl == null ||  imageUrl.length() == 0) {
            return;
        }
        releaseBitmap();
        ImageDownloadManager.getInstance().cancelDownload(mImageListener);
        hideProgress();
        imageView.setImageBitmap(null);
    }

    /**
     * The isVisible guard stops a load on attach plus another on the VISIBLE window change; the
     * reload goes through setImage(String), so it hits the memory cache first.
     */
    private void onVisible() {
        if (isVisible){
            return;
        }
        isVisible = true;
        if (imageUrl == null ||  imageUrl.length() == 0) {
            return;
        }
        setImage(imageUrl);
    }

    @Override
    protected void onDetachedFromWindow() {
        onInvisible();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // INVISIBLE and GONE both count as hidden.
        if (visibility == View.VISIBLE) {
            onVisible();
        } else {
            onInvisible();
        }
        super.onWindowVisibilityChanged(visibility);
    }

    @Override
    protected void onAttachedToWindow() {
        onVisible();
        super.onAttachedToWindow();
    }

    /**
     * Output size comes from the mask if present, else the cover, else the image. The image is
     * scaled into that area inset by padding, the mask then keeps only the pixels where it is
     * opaque (DST_IN), and the cover is drawn on top. For example, a 100x100 mask with padding 5
     * puts the image into 5,5 to 95,95. Both resources are decoded on each call and recycled here.
     */
    private Bitmap createCoverImage(Bitmap image) {
        Bitmap maskBitmap = null;
        if (maskResId != 0){
            maskBitmap = BitmapFactory.decodeResource(getResources(), maskResId);
        }

        Bitmap coverBitmap = null;
        if (coverImageId != 0){
            coverBitmap = BitmapFactory.decodeResource(getResources(), coverImageId);
        }
        int dstWidth;
        int dstHeight;
        if (maskBitmap != null){
            dstWidth = maskBitmap.getWidth();
            dstHeight = maskBitmap.getHeight();
        }else if (coverBitmap != null){
            dstWidth  = coverBitmap.getWidth();
            dstHeight = coverBitmap.getHeight();
        }else{
            dstWidth  = image.getWidth();
            dstHeight = image.getHeight();
        }
        // ARGB_4444 keeps an alpha channel for the DST_IN mask step to write into, at 2 bytes per
        // pixel.
        Bitmap roundImage = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(roundImage);

        Rect srcRect = new Rect(0, 0, image.getWidth(), image.getHeight());
        Rect destRect = new Rect(padding, padding, dstWidth - padding, dstHeight - padding);
        coverPaint.setAntiAlias(true);
        coverPaint.setDither(true);
        coverPaint.setFilterBitmap(true);
        canvas.drawBitmap(image, srcRect, destRect, coverPaint);
        // coverPaint is a shared field, so its flags, shader and xfermode are reset after each use
        // to keep them out of later draws.
        coverPaint.setAntiAlias(false);
        coverPaint.setDither(false);
        coverPaint.setFilterBitmap(false);

        if (maskBitmap != null){
            Shader maskShader = new BitmapShader(maskBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            coverPaint.setShader(maskShader);
            coverPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawRect(new Rect(0, 0, dstWidth, dstHeight), coverPaint);
            coverPaint.setShader(null);
            coverPaint.setXfermode(null);
            maskBitmap.recycle();
        }

        if (coverBitmap != null) {
            Rect coverRect = new Rect(0, 0, dstWidth, dstHeight);
            canvas.drawBitmap(coverBitmap, coverRect, coverRect, coverPaint);
            coverBitmap.recycle();
        }

        return roundImage;
    }

    private Bitmap makeReflectionImage(Bitmap image) {
        // At 0 dp the gap is zero pixels, so the gap rectangle below draws nothing.
        final int reflectionGap = DensityUtil.dipToPixel(getResources(), 0.0f);
        int width = image.getWidth();
        int height = image.getHeight();

        Matrix matrix = new Matrix();
        matrix.preScale(1, -1);

        // Create a Bitmap with the flip matrix applied to it.
        // We only want the bottom third of the image.
        Bitmap reflectionImage = Bitmap.createBitmap(image, 0, (int)(height * 0.6666666666f), width, height / 3, matrix, false);


        // Create a new bitmap with same width but taller to fit reflection
        Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height + height/3), Bitmap.Config.ARGB_8888);

        // Create a new Canvas with the bitmap that's big enough for
        // the image plus gap plus reflection
        Canvas canvas = new Canvas(bitmapWithReflection);
        // Draw in the original image
        canvas.drawBitmap(image, 0, 0, null);
        // Draw in the gap
        Paint defaultPaint = new Paint();
        canvas.drawRect(0, height, width, height + reflectionGap, defaultPaint);
        // Draw in the reflection
        canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);

        // Create a shader that is a linear gradient that covers the reflection
        Paint paint = new Paint();
        // With DST_IN only the gradient's alpha matters, so the reflection fades from alpha 0x70
        // at the image's bottom edge to 0 at the result's bottom and is dimmed, not tinted.
        LinearGradient shader = new LinearGradient(0, image.getHeight(),  0,
                bitmapWithReflection.getHeight() + reflectionGap,  0x70ffffff,  0x00ffffff, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN)); // Set the Transfer mode to be porter duff and destination in
        canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() + reflectionGap, paint); // Draw a rectangle using the paint with our linear gradient

        reflectionImage.recycle();

        return bitmapWithReflection;
    }

    /**
     * Takes ownership of image: it is either shown, to be recycled later by releaseBitmap(), or
     * replaced by a derived bitmap and recycled here. Any error, including OutOfMemoryError, is
     * swallowed before releaseBitmap is set, so the flag stays false.
     */
    private void setImage(Bitmap image){
        releaseBitmap();

        try {
            if (maskResId == 0 && coverImageId == 0) {
                // The reflection comes first, so the aspect-ratio stretch below uses the taller
                // image.
                if (reflectionEffect) {
                    Bitmap refImage = makeReflectionImage(image);
                    image.recycle();
                    image = refImage;
                }
                if (stretchable == STRETCHABLE_WIDTH) {
                    ViewGroup.LayoutParams params = getLayoutParams();
                    float imageRatio = (float) image.getWidth() / image.getHeight();
                    // Content height times width/height, plus horizontal padding: content height
                    // 100 and a 200x100 image give 200 plus the left and right padding. Before the
                    // first layout getHeight() is 0, so the width becomes just the padding.
                    params.width = (int) ((getHeight() - getPaddingTop() - getPaddingBottom()) * imageRatio) + getPaddingLeft() + getPaddingRight();

                    requestLayout();
                } else if (stretchable == STRETCHABLE_HEIGHT) {
                    ViewGroup.LayoutParams params = getLayoutParams();
                    float imageRatio = (float) image.getHeight() / image.getWidth();
                    // Mirror of the width case: content width times height/width, plus vertical
                    // padding.
                    params.height = (int) ((getWidth() - getPaddingLeft() - getPaddingRight()) * imageRatio) + getPaddingTop() + getPaddingBottom();

                    requestLayout();
                }

                imageView.setImageBitmap(image);
                if (getParent() != null && needParentInvalidate) {
                    ((View) getParent()).invalidate();
                }
            } else {
                imageView.setImageBitmap(createCoverImage(image));
                image.recycle();
                if (getParent() != null && needParentInvalidate) {
                    ((View) getParent()).invalidate();
                }
            }
            releaseBitmap = true;
        }catch(OutOfMemoryError e){
            e.printStackTrace();
        }catch(Throwable e){
            e.printStackTrace();
        }

    }
    /**
     * A null or empty URL clears imageUrl and padding and shows the default resource or nothing.
     * Otherwise the URL is stored even while hidden so onVisible can load it later. The lookup
     * runs through the memory cache, then the file cache unless ignoreCacheFile, then a download.
     */
    private void setImage(String url) {
        releaseBitmap();

        try {
            if (url == null || url.length() == 0) {
                imageUrl = "";
                padding = 0;
                if (defaultResId != 0) {
                    imageView.setImageResource(defaultResId);
                } else {
                    imageView.setImageBitmap(null);
                }
                return;
            }

            imageUrl = url;
            if (!isVisible) {
                return;
            }
            Bitmap image = ImageDownloadManager.getInstance().getCacheImage(url);
            if (image == null) {
                if (!ignoreCacheFile) {
                    // decoding bitmap
                    image = ImageDownloadManager.getInstance().getCacheImageFile(url, maxImageWidth, maxImageHeight, false);
                }
            }
            // Cancels this view's earlier request before either showing the found image or issuing
            // a new one.
            ImageDownloadManager.getInstance().cancelDownload(mImageListener);
            hideProgress();

            if (image != null) {
                setImage(image);
            } else {
                // When the file is already cached but gave no bitmap here, the placeholder is left
                // blank instead of showing the default image.
                if (!ImageDownloadManager.getInstance().existFileCache(url)) {
                    if (defaultResId != 0) {
                        imageView.setImageResource(defaultResId);
                    } else if (defaultDrawable != null) {
                        imageView.setImageDrawable(defaultDrawable);
                    } else {
                        imageView.setImageBitmap(null);
                    }
                } else {
                    imageView.setImageBitmap(null);
                }
                // The request decodes to the same bounds as the file cache lookup with caching and
                // deleteAfterDecoding off, and its result arrives through mImageListener.
                ImageDownloadManager.ImageInfo info = new ImageDownloadManager.ImageInfo();
                info.imageURL = url;
                info.deleteAfterDecoding = false;
                info.caching = false;
                info.width = maxImageWidth;
                info.height = maxImageHeight;
                info.decoding = true;
                info.listener = mImageListener;
                ImageDownloadManager.getInstance().reqDownload(info);
                showProgress();
            }
        }catch(Throwable e){
            e.printStackTrace();
            SmartLog.i(TAG, "Image decoding fail. Out of memory!!");
        }

    }

    /**
     * Clearing imageUrl and cancelling the download keeps a late result from replacing this
     * bitmap, which stays unflagged so this view never recycles it.
     */
    public void setImageBitmap(Bitmap bm) {
        maskResId = 0;
        coverImageId = 0;
        imageUrl = "";
        ImageDownloadManager.getInstance().cancelDownload(mImageListener);
        hideProgress();
        releaseBitmap();
        try{
            imageView.setImageBitmap(bm);
        }catch(Throwable e) {
        }
    }

    public void setImageDrawable(Drawable d) {
        maskResId = 0;
        coverImageId = 0;
        imageUrl = "";
        ImageDownloadManager.getInstance().cancelDownload(mImageListener);
        hideProgress();
        releaseBitmap();
        try{
            imageView.setImageDrawable(d);
        }catch(Throwable e) {
        }
    }

    public void setAnimationDrawable(Drawable d) {
        maskResId = 0;
        coverImageId = 0;
        imageUrl = "";
        ImageDownloadManager.getInstance().cancelDownload(mImageListener);
        hideProgress();
        releaseBitmap();
        try{
            imageView.setImageDrawable(d);
        }catch(Throwable e) {
        }
    }

    public void setImageResource(int resId) {
        maskResId = 0;
        coverImageId = 0;
        imageUrl = "";
        ImageDownloadManager.getInstance().cancelDownload(mImageListener);
        hideProgress();
        releaseBitmap();
        try{
            imageView.setImageResource(resId);
        }catch (Throwable e){
        }
    }

    /**
     * Mask, cover and default are set before setImage(String), which reads them; defaultDrawable
     * is left unchanged, so one set by an earlier call still serves as the placeholder.
     */
    public void setImageUrl(String url) {
        maskResId = 0;
        coverImageId = 0;
        defaultResId = 0;
        setImage(url);
    }

    public void setImageUrl(String url, int defaultImageRes) {
        maskResId = 0;
        coverImageId = 0;
        defaultResId = defaultImageRes;
        setImage(url);
    }

    public void setImageUrl(String url, Drawable defaultDrawable) {
        maskResId = 0;
        coverImageId = 0;
        defaultResId = 0;
        this.defaultDrawable = defaultDrawable;
        setImage(url);
    }

    public void setImageUrl(String url, int defaultImageRes, int maskId) {
        maskResId = maskId;
        coverImageId = 0;
        defaultResId = defaultImageRes;
        setImage(url);
    }

    public void setImageUrl(String url, Bitmap defaultImage, int maskId) {
        maskResId = maskId;
        coverImageId = 0;
        defaultResId = 0;
        setImage(url);
    }

    /**
     * Cover variants reset padding to 0, while the plain setImageUrl variants keep whatever
     * padding was set last.
     */
    public void setImageUrlWithCover(String url, int defaultImageRes, int maskId, int coverImageId) {
        defaultResId = defaultImageRes;
        maskResId = maskId;
        this.coverImageId = coverImageId;
        padding = 0;
        setImage(url);
    }

    public void setImageUrlWithCover(String url, int defaultImageRes, int coverImageId) {
        defaultResId = defaultImageRes;
        maskResId = 0;
        this.coverImageId = coverImageId;
        padding = 0;
        setImage(url);
    }

    public void setImageUrlWithCoverPadding(String url, int defaultImageRes, int maskId, int coverImageId, int padding) {
        defaultResId = defaultImageRes;
        maskResId = maskId;
        this.coverImageId = coverImageId;
        this.padding = padding;
        setImage(url);
    }

    public void setImageUrlWithCoverPadding(String url, int defaultImageRes, int coverImageId, int padding) {
        defaultResId = defaultImageRes;
        maskResId = 0;
        this.coverImageId = coverImageId;
        this.padding = padding;
        setImage(url);
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Takes effect on the next bitmap loaded, not on the one already shown.
     */
    public void setStretchable(int stretchable) {
        this.stretchable = stretchable;
    }
}
