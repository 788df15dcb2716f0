/*
 * Shows the photos attached to one activity-detail record as a square-cell grid, with a trailing
 * cell that opens a chooser offering gallery picking or camera capture. A picked or captured image
 * comes back through onActivityResult, which resolves it to a file path and hands it to savePic.
 * savePic resizes it, fixes rotation and skips duplicates, then starts the upload service, appends
 * the photo and persists the record. The header button starts an action mode with every photo
 * preselected, and its done item keeps only the still-selected photos, saves and closes the
 * screen. Pressing back returns the record ID as the activity result.
 */
package com.britemex.dakota.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdedor.util.Date;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.android.I2hFragmentLoader;
import com.ixdedor.util.image.ImageFrame;
import com.j256.ormlite.dao.Dao;
import com.britemex.dakota.App;
import com.britemex.dakota.Const;
import com.britemex.dakota.R;
import com.britemex.dakota.data.ActivityDetailLocal;
import com.britemex.dakota.data.Photo;
import com.britemex.dakota.fragment.GalleryDialogFragment;
import com.britemex.dakota.services.UploadImageIntentService;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PhotoViewActivity extends SingleFragmentActivity<PhotoViewActivity.PhotoViewFragment>  {
    /**
     * Static so the nested fragment class logs through the same logger.
     */
    private static Logger logger = Logger.getLogger(PhotoViewActivity.class);
    /**
     * Kept on the activity so the fragment can show, hide and relabel it; it stays hidden until
     * the record has at least one photo.
     */
    private Button saveButton;

    /**
     * The "ID" extra is read both by onKeyDown and by the fragment's initData through
     * getArgumentInt, with -1 meaning absent.
     */
    public static Intent createLink(Context ctx, int activityID) {
        Intent i = new Intent(ctx, PhotoViewActivity.class);
        i.putExtra("ID", activityID);
        return i;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On back, the record ID is sent back as RESULT_OK so the caller can tell which record's
        // photos may have changed; with no ID no result is set, and super still handles the key so
        // the screen closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            int activityID = getArgumentInt("ID", -1);
            if (activityID != -1) {
                Intent data = new Intent();
                data.putExtra("ID", activityID);
                setResult(RESULT_OK, data);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title comes from an optional "Title" argument, defaulting to the add_photos string,
        // and is copied into the custom header because that view is what the action bar shows.
        setTitle(getArgumentString("Title", getString(R.string.add_photos)));
        View v = getLayoutInflater().inflate(R.layout.photoview_header, null);
        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(getTitle());
        saveButton = (Button) v.findViewById(R.id.editButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // startEditMode ignores this tap when action mode is already running or when the
                // grid holds only the add cell.
                getFragment().startEditMode();
            }
        });

        saveButton.setVisibility(View.GONE);

        // A color value of 0 is fully transparent, so the action bar's own background shows behind
        // the header.
        v.setBackgroundColor(0);
        getActBar().setDisplayHomeAsUpEnabled(true);
        getActBar().setCustomView(v);
        getActBar().setDisplayShowCustomEnabled(true);
    }

    /**
     * Request code that lets onActivityResult recognise the chooser's result.
     */
    public final static int ACTION_TAKE_PHOTO = 666;





    /**
     * Fragment that owns the grid, the loaded record and the edit-mode selection; the adapter
     * reads mActionMode, selectedPhotos and columnWidth directly.
     */
    public static final class PhotoViewFragment extends I2hFragmentLoader {
        private ActivityDetailLocal activityDetail;
        private PhotoAdapter adapter;
        /**
         * Side of each square cell in pixels, set in initUI and applied to every cell in getView.
         */
        int columnWidth;
        /**
         * Set by createImageFile just before the camera is offered, checked in onActivityResult,
         * and cleared after a save or when the result arrives as a URI.
         */
        String currentPhotoPath;
        private GridView gridView;

        /**
         * Non-null exactly while edit mode is running; getView uses it to show check marks and to
         * blank the add cell.
         */
        public ActionMode mActionMode;
        /**
         * Holds adapter positions rather than Photo objects; since it is a list of Integer,
         * remove(Integer.valueOf(position)) removes by value, not by index.
         */
        private ArrayList<Integer> selectedPhotos = new ArrayList<>();
        int numColumns = 3;
        /**
         * Caps the cell width in initUI and is also the target width when picking a bitmap sample
         * size.
         */
        int MAX_IMAGE_WIDTH = 300;

        @Override
        protected void initData() throws Exception {
            // Loading fails here with an exception when the ID is missing or no record exists,
            // instead of leaving activityDetail null for the later steps.
            int activityID = getArgumentInt("ID", -1);
            if (activityID == -1)
                throw new IllegalArgumentException("activityID must be set");
            logger.debug("Loading photos for: " + activityID);
            activityDetail = App.get().getDatabase().getActivityDetail(activityID);
            if (activityDetail == null)
                throw new NullPointerException("Activity detail is null");
        }

        @Override
        protected void initUI() throws Exception {
            gridView = (GridView) findViewById(R.id.gridView);

            int screenWidth = getWidth();
            logger.debug("Screen " + screenWidth + " " + columnWidth + " " + numColumns);
            // Only 80% of the width is divided among the columns; for example a width of 1080
            // gives 864 / 3 = 288, which is under 300, so 3 columns stay, while 1440 gives 384 and
            // the loop below moves to 4 columns of 288.
            columnWidth = (int)(getWidth() * 0.8f / numColumns);

            // Adds columns until each cell is at most MAX_IMAGE_WIDTH pixels wide or ten columns
            // are reached.
            while(columnWidth > MAX_IMAGE_WIDTH && numColumns < 10) {
                numColumns++;
                logger.debug("Screen " + screenWidth + " " + columnWidth + " " + numColumns);
                columnWidth = (int)(getWidth() * 0.8f / numColumns);
            }


            gridView.setNumColumns(numColumns);
            // savePic appends to getPhotos() and then only notifies this adapter, so new photos
            // show only if getPhotos() returns the same list each time.
            adapter = new PhotoAdapter((BriteMexActivity)getActivity(), activityDetail.getPhotos());
            gridView.setAdapter(adapter);
            ((PhotoViewActivity)getCtx()).saveButton.setVisibility(activityDetail.getPhotos().size() > 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        protected int getLayoutID() {
            return R.layout.photoview;
        }

        /**
         * Builds a chooser whose main target is the gallery and whose extra initial target is the
         * camera.
         */
        private void clickCamera() {
            Intent galleryintent = new Intent(Intent.ACTION_GET_CONTENT, null);
            galleryintent.setType("image/*");
            // On API levels above 18, an ACTION_PICK on external images replaces the generic
            // GET_CONTENT request.
            if (Build.VERSION.SDK_INT > 18)
                galleryintent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            // Camera
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Determine Uri of camera image to  save.
            if (getCtx().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                // If the temp file can't be created, the error is shown and the camera is still
                // offered, only without an output file.
                try {
                    cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // With EXTRA_OUTPUT set, the camera writes the full image to the temp file and
                    // may return no data URI, so onActivityResult detects the capture by that
                    // file's length.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(createImageFile()));
                } catch (Exception e) {
                    showError(e);
                }
            }

            // Chooser of filesystem options.
            final Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);

            chooserIntent.putExtra(Intent.EXTRA_INTENT, galleryintent);

            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Add More Photos");

            if (cameraIntent != null) {
                Intent intentArray[] = {cameraIntent};
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            }

            // Started from the fragment so the result comes back to this fragment's
            // onActivityResult.
            startActivityForResult(chooserIntent, ACTION_TAKE_PHOTO);

        }

        private File createImageFile() throws IOException {
            // createTempFile adds random characters between this timestamp prefix and ".jpg", so
            // two files made within the same timestamp still get distinct names.
            String timeStamp = new Date().toFileDate();
            String imageFileName = timeStamp + "_";

            File image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    Const.getBritemexGalleryDir()   /* directory */
            );

            // Remembered so onActivityResult can find the camera output, since the result intent
            // may not name it.
            currentPhotoPath = image.getAbsolutePath();
            return image;
        }

        /**
         * Asks the media scanner to index the new file so it appears in the device gallery.
         */
        private void galleryAddPic() {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File f = new File(currentPhotoPath);
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            getCtx().sendBroadcast(mediaScanIntent);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            logger.debug("onActivityResult");
            // Only successful results for ACTION_TAKE_PHOTO are handled; every other result goes
            // to super.
            if (resultCode == RESULT_OK && requestCode == ACTION_TAKE_PHOTO) {
                logger.debug("ok + take photo");
                File imgFile = currentPhotoPath != null ? new File(currentPhotoPath) : null;
                // createTempFile leaves an empty file, so a non-zero length means the camera wrote
                // to it; a gallery pick leaves it empty and falls through to the URI handling.
                if(imgFile != null && imgFile.length() > 0){
                    logger.debug("image("+currentPhotoPath+") taken("+imgFile.exists()+") size: " + GenUtils.readableSize(imgFile.length()));
                    galleryAddPic();
                    preSaveImage(currentPhotoPath);
                } else {
                    // Cleared so a later result can't mistake this stale temp file for a camera
                    // capture.
                    currentPhotoPath = null;
                    final Uri mImageCaptureUri = data != null ? data.getData() : null;

                    logger.debug("Capture URI: " + mImageCaptureUri);
                    if (mImageCaptureUri == null) {
                        ((BriteMexActivity)getCtx()).croutonAlert("Could not handle image from this source");
                    } else if (mImageCaptureUri.toString().contains("file://")) {
                        logger.debug("Image is file");
                        String imagePath = mImageCaptureUri.getPath();
                        preSaveImage(imagePath);
                    } else if (mImageCaptureUri.toString().contains("content://")) {
                        logger.debug("Image is from content");
                        String imagePath = getRealPathFromURI(getCtx(), mImageCaptureUri);
                        preSaveImage(imagePath);
                    } else {
                        ((BriteMexActivity)getCtx()).croutonAlert("Could not handle image from this source");
                    }

                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        private void preSaveImage(String imagePath) {
            savePic(imagePath);
        }

        private void savePic(String photoPath) {
            logger.debug("Saving photo: " + photoPath);
            // A null path, from an unresolved content URI, or a missing file shows the decoding
            // alert instead.
            if (photoPath != null && new File(photoPath).exists()) {

                // The resize may return a different path, and that returned path is what gets
                // checked for duplicates, uploaded and stored.
                photoPath = UploadImageIntentService.resizePhotoIfNecessary(photoPath);
                try {
                    // A rotation failure is only logged, and the photo is still saved as it is.
                    GenUtils.checkRotation(getCtx(), Uri.parse(photoPath), photoPath);
                } catch (IOException e) {
                    logger.warn(e);
                }

                // Duplicates are found by comparing each stored photo's getShow() path with the
                // new path; a match shows an alert and stops before the upload or save.
                for (Photo p : activityDetail.getPhotos()) {
                    if (p.getShow().equals(photoPath)) {
                        ((BriteMexActivity)getCtx()).croutonAlert(R.string.photo_added_already);
                        return;
                    }
                }

                // The upload service gets the file path, a new-photo flag and the record ID.
                Intent service = new Intent(getCtx(), UploadImageIntentService.class);
                service.putExtra("Filename", photoPath);
                service.putExtra("New_Photo", true);
                service.putExtra("ID", activityDetail.getId());
                getCtx().startService(service);
                logger.debug("New photo: " + photoPath);
                logger.debug("Saving activity details: " + activityDetail);
                activityDetail.getPhotos().add(new Photo(photoPath));
                // updateJson is called after the list changes and before createOrUpdate, so the
                // saved record reflects the added photo; a SQL failure is only logged.
                activityDetail.updateJson();
                try {
                    Dao.CreateOrUpdateStatus status  = App.get().getDatabase().getDb(ActivityDetailLocal.class).createOrUpdate(activityDetail);
                    logger.info("saved activity detail with status: " + status + " and id " + activityDetail.getId());
                } catch (SQLException e) {
                    logger.error("Exception", e);
                }

                logger.debug("Adding selected: " + adapter.getCount());
                // Redraws the grid so the new photo appears and the add cell moves to the end.
                adapter.notifyDataSetChanged();

                ((PhotoViewActivity) getCtx()).saveButton.setVisibility(View.VISIBLE);

                currentPhotoPath = null;
            } else {
                ((BriteMexActivity)getCtx()).croutonAlert("Error decoding photo, please use a different photo application");
            }
        }



        public void startEditMode() {
            // It needs more than one cell, that is at least one photo, and no running action mode;
            // it then preselects every photo position, skipping the last add cell, so 3 photos
            // give a count of 4 and select 0, 1 and 2.
            if (mActionMode == null && adapter.getCount() > 1) {
                selectedPhotos.clear();
                for(Integer i = 0; i < adapter.getCount() - 1; i++) {
                    selectedPhotos.add(i);
                    logger.debug("Adding selected: " + i);
                }
                ((PhotoViewActivity) getCtx()).saveButton.setText(getString(R.string.done));
                adapter.notifyDataSetChanged();
                // The callback inflates the menu, and mActionMode stays set until
                // onDestroyActionMode clears it.
                mActionMode = ((PhotoViewActivity) getCtx()).startSupportActionMode(mActionModeCallback );
                updateActionModeText();
            }
        }


        public void updateActionModeText() {
            // The plural form is picked by the selection count, and the same count is formatted
            // into the text.
            mActionMode.setTitle(" " + getCtx().getResources().getQuantityString(R.plurals.photos_selected, selectedPhotos.size(), selectedPhotos.size()));
        }

        private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

            // Called when the action mode is created
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflate a menu resource providing context menu items
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.photo_actionmode, menu);
                return true;
            }

            // Called each time the action mode is shown. Always called after onCreateActionMode, but
            // may be called multiple times if the mode is invalidated.
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false; // Return false if nothing is done
            }

            // Called when the user selects a contextual menu item
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    // The kept list follows the order of selectedPhotos, not grid order; for
                    // example, selecting 0, 1 and 2, then clearing and reselecting 1, stores the
                    // photos in the order 0, 2, 1.
                    case R.id.photo_done:
                        logger.debug("Saving activity details: " + activityDetail);
                        ArrayList<Photo> photos = new ArrayList<>();
                        for (int index : selectedPhotos) {
                            photos.add((Photo)adapter.getItem(index));
                        }
                        // The photo list is replaced before updateJson so the saved record matches
                        // the selection; a SQL failure is only logged.
                        activityDetail.setPhotos(photos);
                        activityDetail.updateJson();
                        Dao.CreateOrUpdateStatus status  = null;
                        try {
                            logger.info("saved activity detail with status: " + status + " and id " + activityDetail.getId());
                            status = App.get().getDatabase().getDb(ActivityDetailLocal.class).createOrUpdate(activityDetail);
                        } catch (SQLException e) {
                            logger.error("Exception", e);
                        }
                        // Ends the action mode, then closes the whole screen.
                        mode.finish(); // Action picked, so close the CAB
                        adapter.notifyDataSetChanged();
                        getActivity().finish();
                        return true;
                    default:
                        // Any other menu item is left unhandled.
                        return false;
                }
            }

            // Called when the user exits the action mode
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clearing mActionMode brings back the add cell (once the grid redraws) and lets
                // startEditMode run again.
                mActionMode = null;
                adapter.notifyDataSetChanged();
                ((PhotoViewActivity) getCtx()).saveButton.setText(getString(R.string.edit));
            }
        };



        /**
         * Adapter over the record's photos plus one trailing add cell.
         */
        private class PhotoAdapter extends BaseAdapter
        {
            private final BriteMexActivity ctx;
            List<Photo> photos;
            public PhotoAdapter(BriteMexActivity ctx, List<Photo> photos) {
                this.ctx = ctx;
                this.photos = photos;
                logger.debug("Adapter made with: " + photos.size());
            }

            public int getCount() {
                // The extra position is the add cell, so the count never drops below 1.
                return photos.size() + 1;
            }

            public Object getItem(int position) {
               // Valid only for photo positions; the last position is the add cell and has no
               // photo.
               return photos.get(position);
            }

            public long getItemId(int position) {
                // Every item reports id 0.
                return 0;
            }

            // The last cell is the "add photo" button, the others show the photos
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Recycled views are rebound in full below, because a cell may move between the
                // add role and the photo role.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.grid_photo, null);
                }
                final View imageFrame = convertView.findViewById(R.id.imageFrame);
                final View checkedIcon = convertView.findViewById(R.id.checkedIcon);
                // Check marks appear only in edit mode and only on selected positions.
                if (mActionMode != null && selectedPhotos.contains(position)) {
                    checkedIcon.setVisibility(View.VISIBLE);
                } else {
                    checkedIcon.setVisibility(View.GONE);
                }
                // Each cell is a square of columnWidth with an 8-pixel margin on every side.
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                        columnWidth, columnWidth);
                p.setMargins(8,8,8,8);
                imageFrame.setLayoutParams(p);

                ((ImageFrame) imageFrame).setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The last position is the add cell: the URL is cleared so a recycled photo
                // doesn't linger, and it is clickable only outside edit mode.
                if(position == getCount() - 1) {
                    ((ImageFrame) imageFrame).setUrl(null);
                    if (mActionMode == null) {
                        ((ImageFrame) imageFrame).setImageResource(R.drawable.button_add_photo);
                        imageFrame.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                clickCamera();
                            }
                        });
                        ((ImageFrame) imageFrame).setClickable(true);
                    } else {
                        ((ImageFrame) imageFrame).setImageResource(0);
                        imageFrame.setOnClickListener(null);
                    }
                } else {
                    logger.debug("Photo: " + photos.get(position).getShow());
                    ((ImageFrame) imageFrame).setImageResource(0);
                    // Sets sampled decode options before the URL so the image is loaded at roughly
                    // MAX_IMAGE_WIDTH; the options are null when the file can't be decoded.
                    BitmapFactory.Options opts = createBitmapOptions(photos.get(position).getShow(), MAX_IMAGE_WIDTH);
                    ((ImageFrame)imageFrame).setBitmapOptions(opts);
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(photos.get(position).getShow());
                    ((ImageFrame)imageFrame).setUrl(photos.get(position).getShow());
                    // In edit mode a tap toggles the selection and updates the icon and title
                    // directly without rebinding; otherwise it opens the full-screen viewer at
                    // this photo.
                    imageFrame.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mActionMode != null) {
                                if (selectedPhotos.contains(position)) {
                                    selectedPhotos.remove(Integer.valueOf(position));
                                    checkedIcon.setVisibility(View.GONE);
                                    updateActionModeText();
                                } else {
                                    selectedPhotos.add(position);
                                    checkedIcon.setVisibility(View.VISIBLE);
                                    updateActionModeText();
                                }
                            } else {
                                showFullScreenPhotoView(position);
                            }
                        }
                    });
                }


                return convertView;
            }


            public void showFullScreenPhotoView(int position)
            {
                // Any existing "dialog" fragment is removed first, and the transaction goes on the
                // back stack so back closes the viewer.
                FragmentTransaction ft = ctx.getSupportFragmentManager().beginTransaction();
                Fragment prev = ctx.getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // The viewer receives every photo path plus the start index, so swiping can reach
                // the other photos.
                String[] list = new String[photos.size()];
                int i = 0;
                for(Photo p : photos) {
                    list[i] = p.getShow();
                    i++;
                }
                // Create and show the dialog.
                GalleryDialogFragment.newInstance(list, position).show(ft, "dialog");
            }
        }


        /**
         * A bounds-only decode reads the size, and an outWidth of -1 means the file couldn't be
         * decoded, so null is returned; otherwise the sample size doubles until the width fits,
         * for example 4000 wide with reqWidth 300 goes 2000, 1000, 500, 250 and gives 16.
         */
        private static BitmapFactory.Options createBitmapOptions(String photoPath, int reqWidth) {
            // First decode with inJustDecodeBounds=true to check dimensions
            BitmapFactory.Options mOptions = new BitmapFactory.Options();
            mOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(photoPath, mOptions);


            if (mOptions.outWidth == -1) {
                logger.error("Could not decode bitmap");
                mOptions = null;
            } else {
                int width = mOptions.outWidth;
                int height = mOptions.outHeight;
                int inSampleSize = 1;

                while (width > reqWidth) {
                    inSampleSize *= 2;
                    width = mOptions.outWidth / inSampleSize;
                    height = mOptions.outHeight / inSampleSize;
                }

                logger.debug("New bitmap size will be: " + width + " " + height + " " + inSampleSize);

                mOptions.inSampleSize = inSampleSize;
                // Reset so that decoding with these options produces pixels rather than only
                // bounds.
                mOptions.inJustDecodeBounds = false;
            }
            return mOptions;
        }


    }

     /**
      * Queries the content URI for the MediaStore DATA column, reads it from the first row, and
      * always closes the cursor in the finally block.
      */
     public static String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected PhotoViewFragment createFragment() {
        // The host builds this fragment type for its single fragment.
        return new PhotoViewFragment();
    }

    @Override
    protected boolean isDrawerEnabled() {
        // This screen has no navigation drawer.
        return false;
    }
}
