/*
 * Lets the game take an image from the photo library or the camera, shrink or center-crop it, and
 * encode it into an in-memory byte buffer. startPick checks the camera permission, stores the
 * target size and output format, then either shows a chooser dialog or launches one intent at
 * once. The activity hands the result back to onActivityResult through the IntentRequestHandler
 * interface. onActivityResult decodes the bitmap, resizes it by targetSize, compresses it into
 * outputStream and sends a done or canceled GameEvent, after which getImageData returns the bytes.
 * The capture file path is shared through the static pathtmpPic by pickFromCamera and the result
 * handler.
 */
package com.pelsaro.game;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.billionocean.lffdzz.mi.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;

import org.cocos2dx.javascript.AppActivity;

@SuppressLint("FloatMath")
public class ImagePicker implements AppActivity.IntentRequestHandler {

    private final static String TAG = "ImagePicker"; 
    /**
     * Request codes passed to requestIntent and matched again in onActivityResult to tell the two
     * sources apart.
     */
    public final static int IntentRequestPhotoLibrary = 1;
    public final static int IntentRequestCapureImage = 2;
    static  public	final int IntentRequestChinaTelcomPay = 3;
    /**
     * Starting capacity for outputStream; it doubles each time compression throws
     * IndexOutOfBoundsException, and the larger value is kept for later picks.
     */
    private int curBufferSize = 64 * 1024; // 64k
    /**
     * Longest edge in pixels to resize to, or -1 to keep the decoded size; startPick rejects other
     * values below 8.
     */
    private int targetSize;
    /**
     * Created once, on the first external-storage capture, then reused for the rest of the
     * process, so every capture writes to the same file name.
     */
    public static String pathtmpPic = null;
    /**
     * Holds the encoded image of the last successful pick; it is reset before each compression
     * attempt.
     */
    private ByteArrayOutputStream outputStream = new ByteArrayOutputStream(curBufferSize);
    private Bitmap.CompressFormat outputFormat = Bitmap.CompressFormat.PNG;

    /**
     * Returns the bytes from the last compression as a new array; it is empty until a pick has
     * completed.
     */
    public byte[] getImageData() {
        return outputStream.toByteArray();
    }

    private boolean checkCameraHardware(Context context) {
        try {
            // Any exception from the package manager is treated as having no camera.
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * pickFromCamera and onActivityResult both call this and must get the same path, which is why
     * the timestamped name is cached in pathtmpPic instead of being rebuilt. Without mounted
     * external storage it returns a fixed temp.jpg in the app cache directory.
     */
    private String getCapureImageFilePath() {
        
        //SDCARD存在时
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) 
		{
		   File fileDir = new File(Environment.getExternalStorageDirectory() + "/Images"); 
		   if (!fileDir.exists()) { 
		   		 fileDir.mkdir(); 
		   }
						  
		   //临时保存拍照文件
		   if (pathtmpPic == null) {
			   pathtmpPic = Environment.getExternalStorageDirectory() +"/Images/" + "cameraImg" + String.valueOf(System.currentTimeMillis()) + ".jpg"; 
		   }
		   Log.w("getCapureImageFilePath",pathtmpPic );
		   return  pathtmpPic;
		  
		} 
		else 
		{
		   //SDCARD不存在 时相关处理
			return AppActivity.context.getCacheDir().getAbsolutePath() + "/temp.jpg";
		}
    }

    /**
     * A first pass reads only the bounds, takes the ceiling ratio of each side to targetSize, and
     * uses the larger ratio as inSampleSize, but only when both sides exceed the target. For
     * example, 4000x3000 with targetSize 1024 gives xScale 4 and yScale 3, so the sample size is 4
     * (about 1000x750). For 1000x4000, xScale is 1, so the image is decoded at full size and
     * resized later.
     */
    private Bitmap loadFromFile(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (targetSize != -1) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);

            int yScale = (int) Math.ceil(options.outHeight / (float) targetSize);
            int xScale = (int) Math.ceil(options.outWidth / (float) targetSize);

            if (yScale > 1 && xScale > 1) {
                if (yScale > xScale) {
                    options.inSampleSize = yScale;
                } else {
                    options.inSampleSize = xScale;
                }
            }
        }

        // The bounds pass decodes no pixels; clearing the flag makes this second call return a
        // real bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);    
    }

    /**
     * Decodes at full resolution with no sampling from a read-only descriptor opened through the
     * content resolver. Any exception is logged and returns null, which onActivityResult reports
     * as a cancel.
     */
    private static Bitmap getBitmapFromUri(Context context, Uri uri) {
        try {
            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            parcelFileDescriptor.close();
            return image;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A non-OK result, a request code other than the two pick codes, or a failed decode all end in
     * IMAGE_PICKER_CANCELED. Only a decoded bitmap reaches the resize and compress steps.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Bitmap image = null;
            if (requestCode == IntentRequestCapureImage) {
                // Without EXTRA_OUTPUT the camera app puts a small bitmap in the "data" extra.
                // When that is missing, the image is read from the capture path, which
                // pickFromCamera supplies only when targetSize is above 192.
                if (data != null && data.getExtras() != null)
                    image = (Bitmap) data.getExtras().get("data"); 

                if (image == null) {
                    String path = getCapureImageFilePath();
                    image = loadFromFile(path);  
                }
            } else if (requestCode== IntentRequestPhotoLibrary) {
                if (data != null && data.getData() != null) {
                    try {
                    	Uri imageUri  = data.getData();
                    	image = getBitmapFromUri(AppActivity.activity, imageUri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }           
            }

            if (image == null) {
                GameEvent.send(GameEvent.IMAGE_PICKER_CANCELED);
                return;
            }

            if (targetSize != -1) {
                // Above 192 the longest side is fitted to targetSize and the aspect ratio is kept,
                // with no upscaling. For example, 3000x2000 with targetSize 1024 becomes 1024x682,
                // since 1024*2000/3000 truncates to 682.
                if (targetSize > 192) {
                    int targetWidth, targetHeight;
                    if (image.getWidth() > image.getHeight()) {
                        targetWidth = image.getWidth() > targetSize ? targetSize : image.getWidth();
                        targetHeight = targetWidth * image.getHeight() / image.getWidth();
                    } else {
                        targetHeight = image.getHeight() > targetSize ? targetSize: image.getHeight();
                        targetWidth = targetHeight * image.getWidth() / image.getHeight();
                    }

                    image = Bitmap.createScaledBitmap(image, targetWidth, targetHeight, true);
                } else {
                    // We will collect a center rectangle for portrait size
                    if (image.getWidth() != image.getHeight()) {
                        // The square side is the shorter edge, offset by half the difference. For
                        // example, 640x480 gives newSize 480 and startX 80.
                        int newSize, startX, startY;
                        if (image.getWidth() > image.getHeight()) {
                            newSize = image.getHeight();
                            startX = (image.getWidth() - image.getHeight()) / 2;
                            startY = 0;
                        } else {
                            newSize = image.getWidth();
                            startX = 0;
                            startY = (image.getHeight() - image.getWidth()) / 2;
                        }

                        image = Bitmap.createBitmap(image, startX, startY, newSize, newSize);
                    }
                    // The crop is always scaled to exactly targetSize square, which upscales when
                    // the crop is smaller.
                    image = Bitmap.createScaledBitmap(image, targetSize, targetSize, true);
                }
            }

            // Compresses at quality 100, which matters only for JPEG. On IndexOutOfBoundsException
            // it doubles the capacity, swaps in a fresh stream and retries; the loop ends only
            // when compress returns without that exception.
            boolean success = false;
            while (!success) {
                try {
                    outputStream.reset();
                    image.compress(outputFormat, 100, outputStream);
                    success = true;
                } catch (IndexOutOfBoundsException e) {
                    curBufferSize *= 2;
                    Log.w("dsgdgsd", "Buffer is not enough, resize to " + curBufferSize);
                    outputStream = new ByteArrayOutputStream(curBufferSize);
                }
            }
            // Sent only after outputStream holds the bytes, so a listener can call getImageData
            // right away.
            GameEvent.send(GameEvent.IMAGE_PICKER_DONE);
        } else {
            GameEvent.send(GameEvent.IMAGE_PICKER_CANCELED);
        }

    }

    /**
     * Returns false when the camera permission is missing (storage and camera are requested
     * together, and the call must be made again after the grant), when the size is too small, or
     * when no source is left. Returns true once a dialog or intent has been started.
     */
    public boolean startPick(boolean fromLibrary, boolean fromCamera, final int size, boolean edit, boolean jpeg) {
		if (ContextCompat.checkSelfPermission(AppActivity.activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(AppActivity.activity, new String[]
					{Manifest.permission.READ_EXTERNAL_STORAGE,
							Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.CAMERA}, ConstantRequestCode.PERMISSIONS_REQUEST_CAMERA);
			return false;
		}
        this.targetSize = size;
        // -1 means no resizing; for example, a size of 4 is rejected here.
        if (this.targetSize < 8 && this.targetSize != -1) {
            Log.w(TAG, "Too small image size " + this.targetSize + ", can't pick!");
            return false;
        }
       
        // A device without a camera falls back to the library alone, or to returning false if the
        // library was not requested.
        if (fromCamera && !checkCameraHardware(AppActivity.context)) {
            Log.w(TAG, "No camera in this device!");
            fromCamera = false;
        }
        
        if (jpeg) {
        	outputFormat = Bitmap.CompressFormat.JPEG;
        } else {
        	outputFormat = Bitmap.CompressFormat.PNG;
        }

        final ImagePicker handler = this;

        // A dialog appears only when both sources are available. When just one is set, its
        // intent is launched at once.
        if (fromLibrary && fromCamera) {
            // The item order must match cases 0, 1 and 2 in the click switch below.
            final CharSequence[] items = { AppActivity.context.getResources().getString(R.string.photo), AppActivity.context.getResources().getString(R.string.camera), AppActivity.context.getResources().getString(R.string.cancel)};

            final AlertDialog.Builder builder = new AlertDialog.Builder(AppActivity.activity).setTitle(R.string.choose)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case 0:
                            handler.pickFromLibrary();
                            break;
                        case 1:
                            handler.pickFromCamera();
                            break;
                        case 2:
                            GameEvent.send(GameEvent.IMAGE_PICKER_CANCELED);
                            break;
                        default:
                            break;
                        }
                    }
                });
            // The dialog cannot be dismissed without a choice; only the cancel item sends the
            // canceled event.
            builder.setCancelable(false);
            // show is posted so it runs on the UI thread whichever thread called startPick.
            AppActivity.activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    builder.show();
                }
            });    
        } else if (!fromLibrary && !fromCamera) {
            return false;
        } else if (fromLibrary) {
            pickFromLibrary();
        } else {
            pickFromCamera();
        }
        return true;
    }

    private void pickFromLibrary() {
        // The picked image comes back as a content URI in the result data, which getBitmapFromUri
        // decodes.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        AppActivity.activity.requestIntent(intent, IntentRequestPhotoLibrary, this);
    }

    private void pickFromCamera() {
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Only targets above 192 ask for a full-size file. Smaller targets rely on the thumbnail
        // in the result extras, which the center crop then scales.
        if (targetSize > 192) {
            File file = new File(getCapureImageFilePath());
            i.putExtra(MediaStore.EXTRA_OUTPUT,  Uri.fromFile(file));
        }
        AppActivity.activity.requestIntent(i, IntentRequestCapureImage, this);
    }
}
