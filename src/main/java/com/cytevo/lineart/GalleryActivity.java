package com.cytevo.lineart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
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

/**
 * Grid of saved drawings; a tap returns a drawing's stored text, a long press enters a
 * multi-select mode for deleting or sharing.
 */
public class GalleryActivity extends Activity {
  Button btnDelete;
  
  Button btnShare;
  
  List<String> data;
  
  boolean deleteMode;
  
  GridView grid;
  
  ImageAdapter mAdapter;
  
  String myFolder;
  
  List<String> names;
  
  View panel2;
  
  // Position of the last long-pressed item, so the click that follows it is ignored
  int pos = -1;
  
  /**
   * Holds Integer grid positions in the same order as mAdapter.selectedPositions, so one index
   * addresses the same item in both lists.
   */
  ArrayList selectedItems;
  
  public void onCreate(Bundle paramBundle) {
    super.onCreate(paramBundle);
    setContentView(R.layout.activity_gallery);
    this.myFolder = "LineArt";
    this.grid = (GridView)findViewById(R.id.grid);
    this.panel2 = findViewById(R.id.panel2);
    this.btnDelete = (Button)findViewById(R.id.btnDelete);
    this.btnShare = (Button)findViewById(R.id.btnShare);
    // 4 is View.INVISIBLE; the action panel appears only once something is selected.
    this.panel2.setVisibility(4);
    this.selectedItems = new ArrayList();
    // Display width in pixels; the adapter derives its cell size from it.
    this.mAdapter = new ImageAdapter(getApplicationContext(), getWindowManager().getDefaultDisplay().getWidth());
    this.data = this.mAdapter.getData();
    this.names = this.mAdapter.getZ();
    this.grid.setAdapter(this.mAdapter);
    this.btnDelete.setOnClickListener(new View.OnClickListener() {
          public void onClick(View param1View) {
            AlertDialog.Builder builder = new AlertDialog.Builder(GalleryActivity.this);
            builder.setTitle("Delete");
            String str;
            if (GalleryActivity.this.selectedItems.size() > 1) {
              str = "Delete this " + GalleryActivity.this.selectedItems.size() + " images?";
            } else {
              str = "Delete this image?";
            } 
            builder.setMessage(str);
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface param2DialogInterface, int param2Int) {}
                });
            builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface param2DialogInterface, int param2Int) {
                    for (int i = 0; i < GalleryActivity.this.selectedItems.size(); i++) {
                      // Derives the data file name from the image name, e.g. "12.png" becomes
                      // "12.dta". Names always end in ".png", so the dot is always found.
                      String str1 = ((String)GalleryActivity.this.names.get(((Integer)GalleryActivity.this.selectedItems.get(i)).intValue())).substring(0, ((String)GalleryActivity.this.names.get(((Integer)GalleryActivity.this.selectedItems.get(i)).intValue())).lastIndexOf(".")) + ".dta";
                      File file1 = new File(GalleryActivity.this.getApplicationContext().getExternalFilesDir(null), "/" + GalleryActivity.this.myFolder + "/.gbr/" + (String)GalleryActivity.this.names.get(((Integer)GalleryActivity.this.selectedItems.get(i)).intValue()));
                      File file2 = new File(GalleryActivity.this.getApplicationContext().getExternalFilesDir(null), "/" + GalleryActivity.this.myFolder + "/.dta/" + str1);
                      File file3 = new File(GalleryActivity.this.getApplicationContext().getExternalFilesDir(null), "/" + GalleryActivity.this.myFolder + "/" + (String)GalleryActivity.this.names.get(((Integer)GalleryActivity.this.selectedItems.get(i)).intValue()));
                      // Each drawing has three files: the .gbr image, the .dta text and the
                      // top-level image. A file already gone just makes delete() return false.
                      file1.delete();
                      file2.delete();
                      file3.delete();
                    } 
                    if (GalleryActivity.this.selectedItems.size() > 1) {
                      Toast.makeText(GalleryActivity.this.getBaseContext(), "Images Deleted!", 1).show();
                    } else if (GalleryActivity.this.selectedItems.size() == 1) {
                      Toast.makeText(GalleryActivity.this.getBaseContext(), "Image Deleted!", 1).show();
                    } 
                    // Rebuilds the activity so the list is reread from disk and positions match
                    // the remaining files.
                    GalleryActivity.this.recreate();
                  }
                });
            builder.create().show();
          }
        });
    this.btnShare.setOnClickListener(new View.OnClickListener() {
          public void onClick(View param1View) {
            // Sharing uses only the first selection; the button is visible only when exactly one
            // item is selected.
            File file = new File(GalleryActivity.this.getApplicationContext().getExternalFilesDir(null), "/" + GalleryActivity.this.myFolder + "/" + (String)GalleryActivity.this.names.get(((Integer)GalleryActivity.this.selectedItems.get(0)).intValue()));
            Intent intent = new Intent("android.intent.action.SEND");
            intent.putExtra("android.intent.extra.TEXT", "#LineArt https://play.google.com/store/apps/details?id=com.cytevo.lineart");
            intent.putExtra("android.intent.extra.STREAM", FileProvider.getUriForFile(GalleryActivity.this, BuildConfig.APPLICATION_ID + ".fileprovider", file));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("image/png");
            GalleryActivity.this.startActivity(intent);
          }
        });
    this.grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          public void onItemClick(AdapterView param1AdapterView, View param1View, int param1Int, long param1Long) {
            if (!GalleryActivity.this.deleteMode) {
              Intent intent = new Intent();
              intent.putExtra("data", GalleryActivity.this.data.get(param1Int));
              // -1 is RESULT_OK; the caller gets the drawing's .dta text under "data".
              GalleryActivity.this.setResult(-1, intent);
              GalleryActivity.this.finish();
            } else if (GalleryActivity.this.pos != param1Int) {
              int indexOf = GalleryActivity.this.selectedItems.indexOf(Integer.valueOf(param1Int));
              if (indexOf > -1) {
                // remove(int) drops by index, valid because both selection lists are added to and
                // removed from together.
                GalleryActivity.this.mAdapter.selectedPositions.remove(indexOf);
                GalleryActivity.this.selectedItems.remove(indexOf);
              } else {
                GalleryActivity.this.mAdapter.selectedPositions.add(Integer.valueOf(param1Int));
                GalleryActivity.this.selectedItems.add(Integer.valueOf(param1Int));
              } 
              // An empty selection leaves delete mode and hides the panel again.
              if (GalleryActivity.this.selectedItems.isEmpty()) {
                GalleryActivity.this.deleteMode = false;
                GalleryActivity.this.panel2.setVisibility(4);
              } 
              if (GalleryActivity.this.selectedItems.size() == 1) {
                GalleryActivity.this.btnShare.setVisibility(0);
              } else if (GalleryActivity.this.selectedItems.size() > 1) {
                GalleryActivity.this.btnShare.setVisibility(4);
              } 
              GalleryActivity.this.mAdapter.notifyDataSetChanged();
            } 
            // Reset after every click so only the click right after a long press is skipped.
            GalleryActivity.this.pos = -1;
          }
        });
    this.grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
          public boolean onItemLongClick(AdapterView param1AdapterView, View param1View, int param1Int, long param1Long) {
            GalleryActivity.this.deleteMode = true;
            GalleryActivity.this.pos = param1Int;
            GalleryActivity.this.panel2.setVisibility(0);
            int indexOf = GalleryActivity.this.selectedItems.indexOf(Integer.valueOf(param1Int));
            if (indexOf > -1) {
              GalleryActivity.this.mAdapter.selectedPositions.remove(indexOf);
              GalleryActivity.this.selectedItems.remove(indexOf);
            } else {
              GalleryActivity.this.mAdapter.selectedPositions.add(Integer.valueOf(param1Int));
              GalleryActivity.this.selectedItems.add(Integer.valueOf(param1Int));
            } 
            if (GalleryActivity.this.selectedItems.isEmpty()) {
              GalleryActivity.this.deleteMode = false;
              GalleryActivity.this.panel2.setVisibility(4);
            } 
            if (GalleryActivity.this.selectedItems.size() == 1) {
              GalleryActivity.this.btnShare.setVisibility(0);
            } else if (GalleryActivity.this.selectedItems.size() > 1) {
              GalleryActivity.this.btnShare.setVisibility(4);
            } 
            GalleryActivity.this.mAdapter.notifyDataSetChanged();
            // Returning false leaves the touch unconsumed, which is why the following click must
            // be filtered through pos.
            return false;
          }
        });
  }
  
  public class ImageAdapter extends BaseAdapter {
    private Context context;
    
    List<String> data;
    
    String folder;
    
    int itemSize;
    
    String myFolder;
    
    List<String> names;
    
    List selectedPositions;
    
    public ImageAdapter(Context param1Context, int param1Int) {
      this.context = param1Context;
      this.myFolder = "LineArt";
      this.selectedPositions = new ArrayList();
      this.folder = this.context.getExternalFilesDir(null).toString() + "/" + this.myFolder + "/";
      this.names = new ArrayList<String>();
      this.data = new ArrayList<String>();
      getListFiles();
      // Cell edge is a third of the width minus 20dp (unit 1 is dip). E.g. 1080 px at density 3:
      // (1080 - 60) / 3 = 340 px.
      this.itemSize = (param1Int - (int)TypedValue.applyDimension(1, 20.0F, param1Context.getResources().getDisplayMetrics())) / 3;
    }
    
    public int getCount() {
      return this.names.size();
    }
    
    public List<String> getData() {
      return this.data;
    }
    
    public Object getItem(int param1Int) {
      return null;
    }
    
    public long getItemId(int param1Int) {
      return 0L;
    }
    
    public List<String> getZ() {
      return this.names;
    }
    
    // Pairs each .gbr image, newest first, with the .dta file of the same name
    void getListFiles() {
      File file1 = new File(this.context.getExternalFilesDir(null), "/" + this.myFolder + "/.gbr");
      this.names.clear();
      this.data.clear();
      if (file1.isDirectory()) {
        File[] arrayOfFile1 = file1.listFiles();
        Arrays.sort(arrayOfFile1, Collections.reverseOrder());
        int i = arrayOfFile1.length;
        for (int j = 0; j < i; j++) {
          File file3 = arrayOfFile1[j];
          if (file3.isFile()) {
            String str1 = file3.getName();
            // Only .png entries are added, and to both lists at once, so names and data always
            // have equal length and matching indexes.
            if (str1.endsWith(".png")) {
              this.names.add(str1);
              this.data.add(readFromFile(str1.substring(0, str1.lastIndexOf(".")) + ".dta"));
            } 
          } 
        } 
      } 
    }
    
    public View getView(int param1Int, View param1View, ViewGroup param1ViewGroup) {
      ImageView imageView;
      if (param1View == null) {
        imageView = new ImageView(this.context);
        imageView.setLayoutParams(new AbsListView.LayoutParams(this.itemSize, this.itemSize));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setBackgroundColor(-1);
        // The 3 px padding lets the background colour show as a frame, which marks selected cells.
        imageView.setPadding(3, 3, 3, 3);
      } else {
        imageView = (ImageView)param1View;
      } 
      if (this.selectedPositions.contains(Integer.valueOf(param1Int))) {
        imageView.setBackgroundColor(-16776961);
      } else {
        imageView.setBackgroundColor(-1);
      } 
      // The bitmap is decoded from disk on every call, including for recycled views.
      imageView.setImageBitmap(BitmapFactory.decodeFile(this.folder + ".gbr/" + (String)this.names.get(param1Int)));
      return imageView;
    }
    
    private String readFromFile(String param1String) {
      try {
        File file = new File(this.context.getExternalFilesDir(null), "/" + this.myFolder + "/.dta/" + param1String);
        FileInputStream fileInputStream = new FileInputStream(file);
        InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        StringBuilder stringBuilder = new StringBuilder();
        while (true) {
          // readLine strips line breaks, so lines are joined with no separator: "a\nb" becomes
          // "ab".
          String str = bufferedReader.readLine();
          if (str != null) {
            stringBuilder.append(str);
            continue;
          } 
          break;
        } 
        bufferedReader.close();
        return stringBuilder.toString();
      } catch (FileNotFoundException fileNotFoundException) {
        Log.e("login activity", "File not found: " + fileNotFoundException.toString());
      } catch (IOException iOException) {
        Log.e("login activity", "Can not read file: " + iOException.toString());
      } 
      // A missing or unreadable file yields an empty string, so the item still appears in the
      // grid.
      return "";
    }
  }
}
