/*
 * Dialog-style activity that lets the user take a photo or pick one from the gallery, then passes
 * the picture on by broadcast. The isFullPic extra chooses between the cropping gallery picker and
 * an uncropped one. Camera and cropped-gallery results arrive as a Bitmap in the result intent and
 * are broadcast as the data extra. An uncropped pick is looked up as a file path, decoded at
 * reduced size and stored on DriverApp, and the broadcast carries no extra. The activity finishes
 * after any result.
 */
package com.solnemex.android.beauty.user;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.solnemex.android.beauty.DriverApp;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.Utils;

public class ActivityPictureChoice extends Activity {
	private static final int REQUEST_CODE_TAKE_PHOTO = 202;
	private static final int REQUEST_CODE_CHOOSE_FROM_GALLERY = 201;
	/**
	 * Uncropped gallery pick, used only when the isFullPic extra is true.
	 */
	private static final int REQUEST_CODE_CHOOSE_FROM_GALLERY_FULL_PIC = 203;

	private Button btnTakePhoto;
	private Button btnChoosePicture;
	private Button btnCancel;
	private DriverApp myApp;
	private boolean isFullPic=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_picture_choice);
		myApp=(DriverApp) getApplication();
		isFullPic=getIntent().getBooleanExtra("isFullPic", false);
		System.out.println("isFullPic==="+isFullPic);

		this.btnTakePhoto = (Button) findViewById(R.id.btn_take_photo);
		this.btnChoosePicture = (Button) findViewById(R.id.btn_choose);
		this.btnCancel = (Button) findViewById(R.id.btn_cancel);

		this.btnTakePhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.takePhoto(ActivityPictureChoice.this, REQUEST_CODE_TAKE_PHOTO);
			}
		});

		this.btnChoosePicture.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("isFullPic=="+isFullPic);
				if(!isFullPic){
					Utils.chooseFromGallery(ActivityPictureChoice.this, REQUEST_CODE_CHOOSE_FROM_GALLERY);
				}else{

					Utils.chooseFromGalleryNoCrop(ActivityPictureChoice.this, REQUEST_CODE_CHOOSE_FROM_GALLERY_FULL_PIC);
				}
			}
		});

		this.btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		log("onActivityResult(" + requestCode + "," + resultCode + "," + intent + ")");
		// Any other request code, or a result that is not RESULT_OK such as a cancel, lands here;
		// only a successful uncropped pick does work, and every other case just finishes.
		if ((requestCode != REQUEST_CODE_CHOOSE_FROM_GALLERY && requestCode != REQUEST_CODE_TAKE_PHOTO)
				|| resultCode != Activity.RESULT_OK) {
			if(requestCode == REQUEST_CODE_CHOOSE_FROM_GALLERY_FULL_PIC && resultCode == Activity.RESULT_OK){
                Uri selectedImage = intent.getData();
				
				// The gallery returns a content Uri, so the file path is read from the MediaStore
				// DATA column before decoding.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				cursor.moveToFirst();
				
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex);
				cursor.close();
				
				BitmapFactory.Options options = new BitmapFactory.Options();
			    options.inJustDecodeBounds = true;
			    // With inJustDecodeBounds set, decodeFile returns no bitmap and only fills
			    // outWidth, so this pass just measures the image.
			    Bitmap bm = BitmapFactory.decodeFile(picturePath, options);
			    log("###bm:"+bm);
			    // 按宽度约300像素缩小采样，减少内存占用
			    int scale = (int)(options.outWidth / (float)300);
			    // For example, a 1200-pixel-wide image gives scale 4 and decodes at about 300
			    // pixels wide; anything under 300 wide gives 0, which is raised to 1 so the image
			    // decodes at full size.
			    if (scale <= 0)  
			    {  
			        scale = 1;  
			    } 
			    options.inSampleSize = scale;
			    options.inJustDecodeBounds = false;
			    bm = BitmapFactory.decodeFile(picturePath, options);
			    log("###bm2:"+bm);
			    // The bitmap is handed over through the application object rather than the intent,
			    // so receivers of this broadcast must read it from DriverApp.
			    myApp.setSelectAlbumPhotoBitmap(bm);
				Intent broadIntent=new Intent("action_picture_choice");
				sendBroadcast(broadIntent);
				
			}
		}else{
			Bitmap bm = (Bitmap) intent.getExtras().get("data");
			if (bm == null) {
				// Fallback read of the same data extra through getParcelableExtra.
				bm = (Bitmap) intent.getParcelableExtra("data");
			}
			log("bm:"+bm);

			Intent broadIntent=new Intent("action_picture_choice");
			broadIntent.putExtra("data",bm);
			sendBroadcast(broadIntent);
		}
		
		this.finish();
	}

	private void log(String msg) {
		Log.e(getClass().getSimpleName(), msg);
	}
}
