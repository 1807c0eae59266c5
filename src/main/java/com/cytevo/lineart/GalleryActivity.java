/*
 * Shows the app's saved drawings in a three-column grid and lets the user either open one or
 * select several to delete or share. ImageAdapter scans the hidden .gbr folder once, when it is
 * built, and fills two parallel lists: image names and the text of the matching .dta files. The
 * activity keeps references to those same list objects, so one grid position indexes names, data
 * and the adapter's views alike. A plain tap returns that item's text and finishes; after a long
 * press, taps toggle selection instead, and deleting files ends with recreate() so a new adapter
 * rescans the folder.
 */
package com.cytevo.lineart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GalleryActivity extends Activity {
  Button btnDelete;
  
  Button btnShare;
  
  /**
   * Same list object the adapter fills, so a position indexes it exactly as it indexes names.
   */
  List<String> data;
  
  /**
   * Set by any long press and cleared when the selection becomes empty; while true, taps select
   * instead of opening.
   */
  boolean deleteMode;
  
  GridView grid;
  
  ImageAdapter mAdapter;
  
  String myFolder;
  
  List<String> names;
  
  View panel2;
  
  // Position of the last long-pressed item, so the click that follows it is ignored
  int pos = -1;
  
  /**
   * Holds grid positions in the same order as mAdapter.selectedPositions, so one index addresses
   * the same item in both lists.
   */
  List<Integer> selectedItems;
  
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_gallery);
    this.myFolder = "LineArt";
    this.grid = findViewById(R.id.grid);
    this.panel2 = findViewById(R.id.panel2);
    this.btnDelete = findViewById(R.id.btnDelete);
    this.btnShare = findViewById(R.id.btnShare);
    // The action panel appears only once something is selected.
    this.panel2.setVisibility(View.INVISIBLE);
    this.selectedItems = new ArrayList<>();
    // The display width in pixels sets the cell size; the adapter reads the folder inside its
    // constructor, so data and names are already filled when fetched below.
    this.mAdapter = new ImageAdapter(getApplicationContext(), getWindowManager().getDefaultDisplay().getWidth());
    this.data = this.mAdapter.getData();
    this.names = this.mAdapter.getNames();
    this.grid.setAdapter(this.mAdapter);
    this.btnDelete.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(GalleryActivity.this);
            builder.setTitle("Delete");
            String message;
            if (selectedItems.size() > 1) {
              message = "Delete this " + selectedItems.size() + " images?";
            } else {
              message = "Delete this image?";
            } 
            builder.setMessage(message);
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {}
                });
            builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    // One image name yields all three files of a drawing, e.g. "a.png" gives
                    // .gbr/a.png, .dta/a.dta and the top-level a.png; names always contain a dot
                    // because getListFiles keeps only ".png" names.
                    for (int i = 0; i < selectedItems.size(); i++) {
                      String name = names.get(selectedItems.get(i));
                      String dataName = name.substring(0, name.lastIndexOf(".")) + ".dta";
                      File gbrFile = new File(getApplicationContext().getExternalFilesDir(null), "/" + myFolder + "/.gbr/" + name);
                      File dtaFile = new File(getApplicationContext().getExternalFilesDir(null), "/" + myFolder + "/.dta/" + dataName);
                      File pngFile = new File(getApplicationContext().getExternalFilesDir(null), "/" + myFolder + "/" + name);
                      // A missing file makes delete() return false without throwing, so the other
                      // parts are still removed.
                      gbrFile.delete();
                      dtaFile.delete();
                      pngFile.delete();
                    } 
                    if (selectedItems.size() > 1) {
                      Toast.makeText(getBaseContext(), "Images Deleted!", Toast.LENGTH_LONG).show();
                    } else if (selectedItems.size() == 1) {
                      Toast.makeText(getBaseContext(), "Image Deleted!", Toast.LENGTH_LONG).show();
                    } 
                    // Rebuilding the activity creates a fresh adapter that rescans the folder and
                    // starts with an empty selection.
                    recreate();
                  }
                });
            builder.create().show();
          }
        });
    this.btnShare.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
            // Share is visible only while exactly one item is selected, so index 0 is that item;
            // the shared copy is the top-level PNG, not the one under .gbr.
            File file = new File(getApplicationContext().getExternalFilesDir(null), "/" + myFolder + "/" + names.get(selectedItems.get(0)));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, "#LineArt https://play.google.com/store/apps/details?id=com.cytevo.lineart");
            // FileProvider turns the file into a content URI under the authority "<application
            // id>.fileprovider", and the read-grant flag lets the receiving app open it.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(GalleryActivity.this, BuildConfig.APPLICATION_ID + ".fileprovider", file));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("image/png");
            startActivity(intent);
          }
        });
    this.grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (!deleteMode) {
              Intent intent = new Intent();
              // The caller gets the drawing's .dta text under "data".
              intent.putExtra("data", data.get(position));
              setResult(RESULT_OK, intent);
              finish();
            } else if (pos != position) {
              // indexOf boxes position and searches by value, while remove(int) removes by index;
              // that index is valid in selectedPositions too because both lists are always changed
              // together.
              int indexOf = selectedItems.indexOf(position);
              if (indexOf > -1) {
                mAdapter.selectedPositions.remove(indexOf);
                selectedItems.remove(indexOf);
              } else {
                mAdapter.selectedPositions.add(position);
                selectedItems.add(position);
              } 
              if (selectedItems.isEmpty()) {
                deleteMode = false;
                panel2.setVisibility(View.INVISIBLE);
              } 
              // With zero items the whole panel is already hidden, so only the one-item and
              // many-item cases need handling.
              if (selectedItems.size() == 1) {
                btnShare.setVisibility(View.VISIBLE);
              } else if (selectedItems.size() > 1) {
                btnShare.setVisibility(View.INVISIBLE);
              } 
              mAdapter.notifyDataSetChanged();
            } 
            // Cleared after every click, so only the click directly after a long press is skipped.
            pos = -1;
          }
        });
    this.grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
          public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // A long press always enters delete mode first; long-pressing the only selected item
            // deselects it, and the check below leaves delete mode again.
            deleteMode = true;
            pos = position;
            panel2.setVisibility(View.VISIBLE);
            int indexOf = selectedItems.indexOf(position);
            if (indexOf > -1) {
              mAdapter.selectedPositions.remove(indexOf);
              selectedItems.remove(indexOf);
            } else {
              mAdapter.selectedPositions.add(position);
              selectedItems.add(position);
            } 
            if (selectedItems.isEmpty()) {
              deleteMode = false;
              panel2.setVisibility(View.INVISIBLE);
            } 
            if (selectedItems.size() == 1) {
              btnShare.setVisibility(View.VISIBLE);
            } else if (selectedItems.size() > 1) {
              btnShare.setVisibility(View.INVISIBLE);
            } 
            mAdapter.notifyDataSetChanged();
            // Leaving the event unconsumed is why the click handler needs pos.
            return false;
          }
        });
  }
  
  /**
   * Grid adapter backed by the parallel names and data lists; selectedPositions mirrors the
   * activity's selectedItems and only drives the highlight.
   */
  public class ImageAdapter extends BaseAdapter {
    private Context context;
    
    List<String> data;
    
    String folder;
    
    int itemSize;
    
    String myFolder;
    
    List<String> names;
    
    List<Integer> selectedPositions;
    
    public ImageAdapter(Context context, int width) {
      this.context = context;
      this.myFolder = "LineArt";
      this.selectedPositions = new ArrayList<>();
      // Absolute path ending in a slash, so getView can append ".gbr/" and a name directly.
      this.folder = this.context.getExternalFilesDir(null).toString() + "/" + this.myFolder + "/";
      this.names = new ArrayList<String>();
      this.data = new ArrayList<String>();
      getListFiles();
      // Cell edge is a third of the width minus 20dp. E.g. 1080 px at density 3:
      // (1080 - 60) / 3 = 340 px.
      this.itemSize = (width - (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0F, context.getResources().getDisplayMetrics())) / 3;
    }
    
    /**
     * data always has the same length, since getListFiles adds to both lists in the same step.
     */
    public int getCount() {
      return this.names.size();
    }
    
    public List<String> getData() {
      return this.data;
    }
    
    /**
     * The activity reads its own lists by position, so neither this nor getItemId is used to
     * locate items.
     */
    public Object getItem(int position) {
      return null;
    }
    
    public long getItemId(int position) {
      return 0L;
    }
    
    public List<String> getNames() {
      return this.names;
    }
    
    // Pairs each .gbr image, newest first, with the .dta file of the same name
    void getListFiles() {
      File gbrFolder = new File(this.context.getExternalFilesDir(null), "/" + this.myFolder + "/.gbr");
      this.names.clear();
      this.data.clear();
      if (gbrFolder.isDirectory()) {
        File[] files = gbrFolder.listFiles();
        // File compares by path, so this sorts names in descending order.
        Arrays.sort(files, Collections.reverseOrder());
        for (File file : files) {
          if (file.isFile()) {
            String name = file.getName();
            if (name.endsWith(".png")) {
              this.names.add(name);
              // A missing or unreadable .dta file yields "", so the image is still listed with
              // empty text.
              this.data.add(readFromFile(name.substring(0, name.lastIndexOf(".")) + ".dta"));
            } 
          } 
        } 
      } 
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
      ImageView imageView;
      // Reused views keep their size, scale type and padding; only the background and bitmap
      // change on each bind.
      if (convertView == null) {
        imageView = new ImageView(this.context);
        imageView.setLayoutParams(new AbsListView.LayoutParams(this.itemSize, this.itemSize));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setBackgroundColor(Color.WHITE);
        imageView.setPadding(3, 3, 3, 3);
      } else {
        imageView = (ImageView)convertView;
      } 
      // The background shows through the 3 px padding, so blue acts as the selection border around
      // the cropped image.
      if (this.selectedPositions.contains(position)) {
        imageView.setBackgroundColor(Color.BLUE);
      } else {
        imageView.setBackgroundColor(Color.WHITE);
      } 
      // The PNG is decoded from disk at full size every time a cell is bound.
      imageView.setImageBitmap(BitmapFactory.decodeFile(this.folder + ".gbr/" + this.names.get(position)));
      return imageView;
    }
    
    private String readFromFile(String fileName) {
      try {
        File file = new File(this.context.getExternalFilesDir(null), "/" + this.myFolder + "/.dta/" + fileName);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
        StringBuilder stringBuilder = new StringBuilder();
        // readLine strips line terminators, so a multi-line file comes back joined with no
        // separators.
        while (true) {
          String str = bufferedReader.readLine();
          if (str != null) {
            stringBuilder.append(str);
            continue;
          } 
          break;
        } 
        bufferedReader.close();
        return stringBuilder.toString();
      } catch (FileNotFoundException e) {
        Log.e("login activity", "File not found: " + e.toString());
      } catch (IOException e) {
        Log.e("login activity", "Can not read file: " + e.toString());
      } 
      return "";
    }
  }
}
