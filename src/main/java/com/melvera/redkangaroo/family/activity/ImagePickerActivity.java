/*
 * Lets the user pick up to three gallery images in a grid and returns copies of the chosen files
 * to the caller. onCreate lowers the limit by the number of images the caller says are already
 * chosen, then starts LoadImagesTask. That task queries MediaStore on a background thread, newest
 * first, and swaps the results into the list the grid adapter shows. Taps on grid cells flip each
 * Image's selected flag and keep chosenCount in step. The preview button sends the flagged images
 * to ImagePreviewActivity; the done button hands them to SaveImagesTask, which copies each file
 * and finishes with RESULT_OK and the saved file URIs.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.adapter.ImageGridAdapter2;
import com.melvera.redkangaroo.family.model.Image;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ImagePickerActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Total images allowed, counting the caller's earlier choices and this screen's; maxCount is
     * derived from it in onCreate.
     */
    private static final int MAX_SELECTED = 3;

    private final ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Backing list of the grid adapter, filled in onImagesLoaded on the main thread; its Image
     * objects carry the selection flag that every other step reads.
     */
    private final ArrayList<Image> images = new ArrayList<Image>();
    /**
     * Scratch list rebuilt from the images' selected flags just before a preview or a save.
     */
    private final ArrayList<Image> selectedImages = new ArrayList<Image>();

    private ImageButton backButton;
    private Button doneButton;
    private Button previewButton;
    private GridView imageGrid;
    private TextView chosenText;

    private ImageGridAdapter2 imageAdapter;
    private LoadImagesTask loadTask;

    private String chosenFormat;
    /**
     * Number of images currently flagged; onItemClick raises and lowers it, and the preview button
     * uses it to decide whether anything is chosen.
     */
    private int chosenCount = 0;
    /**
     * Picks left on this screen, e.g. a caller reporting 1 already chosen leaves maxCount at 2.
     */
    private int maxCount = MAX_SELECTED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_picker);

        // default result: cancelled
        setResult(RESULT_CANCELED);

        // get intent data, and reset max count
        Intent intent = getIntent();
        // A missing intent or extra counts as 0 chosen, so maxCount stays at MAX_SELECTED; an
        // extra of 2 leaves a single pick.
        int chosen = (intent != null) ? intent.getIntExtra("key_chose_images_num", 0) : 0;
        maxCount = MAX_SELECTED - chosen;

        // init values
        chosenFormat = getResources().getString(R.string.chosen);

        // The adapter holds this same images list object, so refilling it in place and calling
        // notifyDataSetChanged is enough to refresh the grid.
        imageAdapter = new ImageGridAdapter2(this, images);

        backButton = (ImageButton) findViewById(R.id.action_back);
        backButton.setOnClickListener(this);

        doneButton = (Button) findViewById(R.id.action_done);
        doneButton.setOnClickListener(this);

        chosenText = (TextView) findViewById(R.id.chosen_image);

        previewButton = (Button) findViewById(R.id.action_preview);
        previewButton.setOnClickListener(this);

        imageGrid = (GridView) findViewById(R.id.image_grid);
        imageGrid.setOnItemClickListener(this);
        imageGrid.setAdapter(imageAdapter);

        // With pauseOnScroll false and pauseOnFling true, image loading keeps running during a
        // slow drag and pauses only while the grid is flung.
        PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, false, true);
        imageGrid.setOnScrollListener(listener);

        // load images
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }

        // The task is an inner class, so it writes its results straight into this activity's
        // images list and adapter.
        loadTask = new LoadImagesTask(this);
        loadTask.execute();

        // Logs a user-action event with the signed-in user's id, or with null when there is no
        // current user.
        UserInfo3 userInfo = RedKangaroo.getInstance().getCurrentUser();
        if(userInfo != null) {
            new UserActionTask(userInfo.userId, "妈妈社区_创建话题_选择图片").start();
        } else {
            new UserActionTask(null, "妈妈社区_创建话题_选择图片").start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so a destroyed
        // activity's list is not refilled.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_back:
                finish();

                break;

            case R.id.action_done:
                // Selection is taken from each Image's flag rather than from chosenCount, so the
                // list is rebuilt on every tap.
                selectedImages.clear();
                for (Image image: images) {
                    if (image.selected == 1) {
                        selectedImages.add(image);
                    }
                }
                // A copy is passed so the background loop is not affected if selectedImages is
                // cleared again, for example by a preview tap while saving runs.
                new SaveImagesTask(new ArrayList<Image>(selectedImages)).execute();

                break;

            case R.id.action_preview:
                Log.d("rk", "mchosen =" + chosenCount);

                // With nothing chosen a toast is shown instead of opening an empty preview.
                if (chosenCount > 0) {
                    selectedImages.clear();
                    for (Image image: images) {
                        if (image.selected == 1) {
                            selectedImages.add(image);
                            Log.d("rk", "image =" + image.uri.toString());
                        }
                    }

                    // go to preview
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setClass(this, ImagePreviewActivity.class);
                    // ImagePreviewActivity reads the list back under this same key, which requires
                    // Image to be Parcelable.
                    intent.putParcelableArrayListExtra("key_preview_images" , selectedImages);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_chose_image, Toast.LENGTH_SHORT).show();
                }

                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes images directly; this matches the grid because the adapter wraps
        // the same list.
        Image image = images.get(position);
        if (image != null) {
            if (image.selected == 0) {
                // Selecting is allowed only below maxCount: with maxCount 2 and two chosen, a
                // third tap shows the toast and leaves the flag at 0. Deselecting is always
                // allowed.
                if (chosenCount < maxCount) {
                    image.selected = 1;
                    chosenCount++;
                } else {
                    Toast.makeText(this, R.string.max_chose_image, Toast.LENGTH_SHORT).show();
                }
            } else {
                image.selected = 0;
                chosenCount--;
            }
            // chosenFormat is a resource format string taking the chosen count and then the limit,
            // e.g. 1 and 3.
            chosenText.setText(String.format(chosenFormat, chosenCount, maxCount));

            imageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A non-static inner task: it reads through this activity's content resolver and writes the
     * activity's images and imageAdapter.
     */
    private final class LoadImagesTask extends AsyncTask<Void, Integer, Boolean> {

        private final Context context;
        /**
         * Results collect here on the background thread and reach the adapter's list only in
         * onImagesLoaded, which runs on the main thread.
         */
        private final ArrayList<Image> loadedImages = new ArrayList<Image>();

        public LoadImagesTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Map<Integer, String> thumbnails = new HashMap<Integer, String>();

            String[] columns = {Images.Media._ID, Images.Media.DATA, Images.Media.ORIENTATION};
            // Sorted by DATE_ADDED descending so the newest images come first; a null cursor skips
            // loading and leaves the grid empty.
            Cursor imagesCursor = ImagePickerActivity.this.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, Images.Media.DATE_ADDED + " DESC");
            if (imagesCursor != null) {
                int idColumn = imagesCursor.getColumnIndex(Images.Media._ID);
                int pathColumn = imagesCursor.getColumnIndex(Images.Media.DATA);
                int orientationColumn = imagesCursor.getColumnIndex(Images.Media.ORIENTATION);
                while (imagesCursor.moveToNext()) {
                    int id = imagesCursor.getInt(idColumn);
                    File file = new File(imagesCursor.getString(pathColumn));
                    // Rows whose path is gone or is not a regular file are dropped, so the grid
                    // lists only files that still exist when saving starts.
                    if (file.exists() && file.isFile()) {
                        Uri imageUri = Uri.fromFile(file);
                        Uri thumbUri = null;
                        if (thumbnails.containsKey(id)) {
                            File thumbFile = new File(thumbnails.get(id));
                            thumbUri = Uri.fromFile(thumbFile);
                        }
                        int orientation = imagesCursor.getInt(orientationColumn);
                        // Each Image holds the MediaStore id, a thumbnail URI (null when
                        // thumbnails has no entry for the id), the file URI and the stored
                        // orientation.
                        loadedImages.add(new Image(id, thumbUri, imageUri, orientation));
                    }
                }
                imagesCursor.close();
            }

            // The result is true even when the query returned nothing, so a failed query shows as
            // an empty grid.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onImagesLoaded(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onImagesLoaded(Boolean result) {
            super.onPostExecute(result);

            // The list is refilled in place rather than replaced, so the adapter keeps pointing at
            // the same object.
            images.clear();
            images.addAll(loadedImages);

            if (imageAdapter != null) {
                imageAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Copies each flagged image off the main thread and returns the new locations to the caller as
     * file URI strings.
     */
    class SaveImagesTask extends AsyncTask<Void, Integer, Boolean> {
        private final ArrayList<String> savedPaths = new ArrayList<String>();

        private ArrayList<Image> sourceImages;

        public SaveImagesTask(ArrayList<Image> sourceImages) {
            this.sourceImages = sourceImages;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            for(Image image: sourceImages) {
                if (image.selected == 1) {
                    Log.d("rk", "image.mUri.getPath()=" + image.uri.getPath());
                    // The index in the name is the number of copies already saved, so names run
                    // topic_photo_pic_0.jpg, _1, _2 without gaps even when one copy fails.
                    String name = "topic_photo_pic_" + savedPaths.size() + ".jpg";
                    String path = AppUtils.saveImage(image.uri.getPath(), name);
                    if (path != null) {
                        Uri photoUri = Uri.parse("file://" + path);
                        savedPaths.add(photoUri.toString());
                    }
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            finishWithResult(result);
        }

        protected void finishWithResult(Boolean result) {
            // doInBackground returns true on every path, so this sets RESULT_OK with the list,
            // which is empty if every copy failed.
            if (result) {
                Intent intent = new Intent();
                intent.putStringArrayListExtra("key_images", savedPaths);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

}
