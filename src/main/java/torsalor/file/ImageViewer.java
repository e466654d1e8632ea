package torsalor.file;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.smb.LogListeners;
import torsalor.smb.SmbLayout;
import torsalor.smb.Storage;
import torsalor.smb.Utilities;
import torsalor.up.standard.UpDialog;

public class ImageViewer extends Dialog {

    public static final int ITEM_SIZE = 124;

    private final Context mContext;
    private final ArrayList<String> mUrls;
    private final ImageLayout layout;
    /**
     * Position in mUrls of the image on screen; only the drag listener changes it after
     * construction.
     */
    private int index = 0;

    /**
     * The context must be an Activity, because it is cast to set the orientation. The constructor
     * shows the dialog itself, so callers only need to construct it. bounds is a side length whose
     * square is the pixel budget for a decoded image.
     */
    private ImageViewer(SmbLayout upLayout, ArrayList<String> urls, int index, int bounds) {
        super(upLayout.getContext(), android.R.style.Theme_Panel);
        mUrls = urls;
        this.index = index;
        mContext = upLayout.getContext();
        ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        layout = new ImageLayout(upLayout, bounds);

        final Window window = this.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // Not-touch-modal lets touches outside this window reach the windows behind it; with
        // cancel-on-outside-touch off, such touches never dismiss the viewer.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(false);

        this.setContentView(layout);
        // Recycles the held bitmap when the dialog goes away, by back key or otherwise.
        this.setOnDismissListener(new OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                layout.destroy();
            }
        });
        this.show();

        // Makes the shown window fill the screen, centred, fully opaque, with the standard dialog
        // animation.
        final WindowManager.LayoutParams attr = window.getAttributes();
        attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        attr.windowAnimations = android.R.style.Animation_Dialog;
        attr.alpha = 1.0f;
        attr.gravity = Gravity.CENTER;
        attr.width = WindowManager.LayoutParams.MATCH_PARENT;
        attr.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(attr);

        final ImageMultiTouchListener.OnImageDraggedOverThresholdListener dragListener = new ImageMultiTouchListener.OnImageDraggedOverThresholdListener() {
            // LEFT steps back and RIGHT steps forward; at either end of the list the drag is
            // ignored, so the index stays within 0..size-1.
            public void draggedOverThreshold(int direction) {
                if (direction == DIRECTION_LEFT) {
                    if (ImageViewer.this.index > 0) {
                        ImageViewer.this.index = ImageViewer.this.index - 1;
                        // The same listener is passed on, so the newly loaded image also supports
                        // dragging to its neighbours.
                        layout.load(mUrls.get(ImageViewer.this.index), this);
                    }
                } else if (direction == DIRECTION_RIGHT) {
                    if (ImageViewer.this.index < mUrls.size() - 1) {
                        ImageViewer.this.index = ImageViewer.this.index + 1;
                        layout.load(mUrls.get(ImageViewer.this.index), this);
                    }
                }
            }
        };

        final Handler handler = new Handler();
        // The first load is delayed by 100 ms so the touch view has been laid out; load reads its
        // width and height to size the touch listener and would get 0 before layout. A viewer
        // dismissed by then decodes nothing.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (isShowing()) layout.load(mUrls.get(ImageViewer.this.index), dragListener);
            }
        }, 100);
    }

    /**
     * Wraps one URL in a list at index 0, so drags in both directions are ignored. A bounds of
     * 1024 means images over 1,048,576 pixels are downsampled.
     */
    public static void view(SmbLayout upLayout, String url) {
        final ArrayList<String> urls = new ArrayList<String>();
        urls.add(url);
        new ImageViewer(upLayout, urls, 0, 1024);
    }

    /**
     * index must lie in 0..urls.size()-1; it is read when the delayed first load runs.
     */
    public static void view(SmbLayout upLayout, ArrayList<String> urls, int index) {
        new ImageViewer(upLayout, urls, index, 1024);
    }

    /**
     * Black vertical container with one touch frame. Each load replaces the ImageView inside that
     * frame, and mBitmap owns the bitmap currently shown.
     */
    public static class ImageLayout extends LinearLayout {

        public static final String EXTENSIONS = "jpg,jpeg,png";

        ImageView mView = null;
        Bitmap mBitmap = null;
        /**
         * Side length of the pixel budget; zero or less turns off the big-picture check.
         */
        final int mBounds;
        final Context mContext;

        final FrameLayout mTouchView;

        public ImageLayout(SmbLayout upLayout, int bounds) {
            super(upLayout.getContext());
            mBounds = bounds;
            mContext = upLayout.getContext();
            this.setBackgroundColor(Color.BLACK);
            this.setOrientation(VERTICAL);
            mGestureDetector = new GestureDetector(new ImageGestureListener());

            //************** touch view **************//
            mTouchView = new FrameLayout(mContext) {
                @Override
                public boolean onInterceptTouchEvent(MotionEvent ev) {
                    return mGestureDetector.onTouchEvent(ev);
                }
            };
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            this.addView(mTouchView, lp);
        }

        public void load(String url, ImageMultiTouchListener.OnImageDraggedOverThresholdListener dragListener) {
            this.loadLocal(url, dragListener);
        }

        public void loadLocal(final String url, final ImageMultiTouchListener.OnImageDraggedOverThresholdListener dragListener) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (url == null) {
                            UpDialog.toast(getContext(), "Null address.");
                            return;
                        } else if (!url.startsWith("file://")) {
                            UpDialog.toast(getContext(), "Not local address.");
                            return;
                        }
                        // The old view is detached before its bitmap is recycled, so nothing is
                        // left drawing the recycled bitmap while the new one is decoded.
                        mTouchView.removeAllViews();
                        mView = new ImageView(mContext);
                        mView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        if (mBitmap != null) {
                            mBitmap.recycle();
                            mBitmap = null;
                        }

                        boolean isBigPic = false;
                        if (mBounds > 0) {
                            final BitmapFactory.Options options = new BitmapFactory.Options();
                            // A bounds-only decode fills outWidth and outHeight without allocating
                            // pixels. A picture counts as big when its pixel count exceeds mBounds
                            // squared; 4000x3000 gives 12,000,000, which is over 1,048,576.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(url.substring(7), options);
                            isBigPic = (options.outWidth * options.outHeight) > (mBounds * mBounds);
                        }

                        if (isBigPic) {
                            float ratio;
                            final BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(url.substring(7), options);
                            // ratio is long side over short side, so it is at least 1.
                            if (options.outWidth > options.outHeight) {
                                ratio = options.outWidth / (float) options.outHeight;
                            } else {
                                ratio = options.outHeight / (float) options.outWidth;
                            }
                            // Long side of an image with this ratio holding mBounds² pixels. For
                            // 4000x3000: ratio 1.333, 1,048,576/1.333 = 786,432, sqrt ≈ 886.8,
                            // times 1.333 ≈ 1182.
                            final int bounds = (int) (Math.sqrt((double) mBounds * mBounds / ratio) * ratio);
                            mBitmap = createBitmapByOrientation(url, bounds);
                        } else {
                            mBitmap = createBitmapByOrientation(url);
                        }

                        // Decoding returns null for unreadable files; the user gets a toast and
                        // the frame stays empty.
                        if (mBitmap == null) {
                            UpDialog.toast(getContext(), "Null bitmap.");
                            return;
                        }
                        mView.setImageBitmap(mBitmap);
                        final int width = mTouchView.getWidth();
                        final int height = mTouchView.getHeight();
                        // The touch listener gets the frame's size and a third of its width; for a
                        // 1080-pixel-wide frame that third is 360.
                        mView.setOnTouchListener(new ImageMultiTouchListener(mView, width, height, width / 3, dragListener));
                        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        mTouchView.addView(mView, lp);
                    } catch (Exception e) {
                        // Failures are only logged; the frame may be left empty.
                        Storage.log("ImageLayout.load", LogListeners.LOG_TYPE_MESSAGE, e.getLocalizedMessage());
                    }
                }
            });
        }

        /**
         * Called from the dismiss listener. It recycles the bitmap and requests a collection to
         * release its memory.
         */
        public void destroy() {
            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
            }
            System.gc();
        }

        /**
         * Only a long press does anything, a 50 ms vibration; all other callbacks return false so
         * nothing is consumed.
         */
        private class ImageGestureListener implements GestureDetector.OnGestureListener {

            public boolean onDown(MotionEvent e) {
                return false;
            }

            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            public void onShowPress(MotionEvent e) {
            }

            public void onLongPress(MotionEvent e) {
                ((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
            }

            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }

        }

        final GestureDetector mGestureDetector;
    }

    public static Bitmap getBoundedBitmap(String url, int bounds) {
        final String path = Uri.parse(url).getPath();
        if (bounds > 0) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                options.inJustDecodeBounds = false;
                final int h = options.outHeight;
                final int w = options.outWidth;
                options.inSampleSize = Math.max(1, Math.round(Math.max((float) h / bounds, (float) w / bounds)));
                return BitmapFactory.decodeFile(path, options);
            } catch (Exception e) {
            }
        } else {
            // Zero or negative bounds decode at full size.
            return BitmapFactory.decodeFile(path);
        }
        return null;
    }

    /**
     * -1 means no downsampling.
     */
    public static Bitmap createBitmapByOrientation(final String url) {
        return createBitmapByOrientation(url, -1);
    }

    /**
     * When rotation succeeds, the source bitmap is recycled and the caller owns the rotated one.
     * If rotation yields null, the unrotated bitmap is returned.
     */
    public static Bitmap createBitmapByOrientation(final String url, int bounds) {
        final Bitmap bitmap = getBoundedBitmap(url, bounds);
        if (bitmap == null) return null;
        final int orientation = getJpegOrientation(url);
        if (orientation == 0) return bitmap;
        final Bitmap result = createRotate(bitmap, orientation);
        if (result != null) {
            bitmap.recycle();
            return result;
        } else {
            return bitmap;
        }
    }

    /**
     * Maps the EXIF orientation tag to degrees. Only the 90, 180 and 270 rotations map; flips,
     * other values, a missing tag or an unreadable file give 0.
     */
    public static int getJpegOrientation(String photoPath) {
        try {
            final ExifInterface exifInterface = new ExifInterface(Uri.parse(photoPath).getPath());
            final String value = exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);
            final int orientation = value == null ? ExifInterface.ORIENTATION_NORMAL : Utilities.getInt(value, ExifInterface.ORIENTATION_NORMAL);
            // Translates the EXIF orientation constant into a clockwise angle in degrees for
            // createRotate.
            return orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Rotates by the given degrees into a new bitmap; for 90 and 270 the width and height swap.
     * Filtering is off.
     */
    public static Bitmap createRotate(Bitmap bitmap, int orientation) {
        if (bitmap == null) return null;
        final Matrix matrix = new Matrix();
        matrix.setRotate(orientation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    /**
     * Same flow as createBitmapByOrientation, but the caller supplies the angle instead of reading
     * it from EXIF.
     */
    public static Bitmap createBitmapBySpecifiedOrientation(final String url, final int bounds, final int orientation) {
        final Bitmap bitmap = getBoundedBitmap(url, bounds);
        if (bitmap == null) return null;
        if (orientation == 0) return bitmap;
        final Bitmap result = createRotate(bitmap, orientation);
        if (result != null) {
            bitmap.recycle();
            return result;
        } else {
            return bitmap;
        }
    }

}
