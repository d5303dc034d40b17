/*
 * Lets the user pick a book file or folder, a category and a text encoding, then imports the
 * choice on a background AddBookTask and returns the category to the caller. The category field is
 * filled from a context menu built from the "bookcats" preference, and the file field from
 * FileListActivity through onActivityResult. Five radio buttons act as one exclusive group because
 * each listener unchecks the others. The add button checks storage, saves the file's folder as
 * "currentPath" and calls doAddBook. doAddBook maps the checked radio to a source and target
 * charset and starts the task, which calls closeMe on success to set the result and finish.
 */
package com.alvero.mobile.wisbook.book;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alvero.mobile.wisbook.AppUtils;
import com.alvero.mobile.wisbook.BaseActivity;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.R;

import java.io.File;
import java.util.ArrayList;

//add book files from the file system
public class AddBookActivity extends BaseActivity
{
    /**
     * Both fields are read-only for the keyboard, so their text comes only from the category menu,
     * the file picker or the "file" extra.
     */
    private EditText _txtCat;
    private EditText _txtFilename;
    
    private TextView _viewInfo;
    
    /**
     * The five encoding choices; only one should be checked at a time, which the listeners in
     * onCreate enforce by hand.
     */
    private RadioButton _radioGBK = null;
    private RadioButton _radioBIG5 = null;
    
    private RadioButton _radioToGBK = null;
    private RadioButton _radioToBIG5 = null;
    
    private RadioButton _radioENG = null;
    
    /**
     * The current import, kept so doAddBook refuses to start a second one and onPause can cancel
     * it.
     */
    private AddBookTask _addTask = null;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        
        // The custom title feature must be requested before setContentView, otherwise the window
        // rejects the request.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.addbook);

        _act="addbook";
        
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_title);
        
        TextView textTitle = (TextView)findViewById(R.id.title);
        textTitle.setText(R.string.act_addbook);
        
        _txtCat = (EditText) findViewById(R.id.txtCat);
        _txtFilename = (EditText) findViewById(R.id.txtFilename);
        
        _viewInfo = (TextView) findViewById(R.id.info);
        
        // Removing the key listener blocks typing, so the category and path can only be set
        // through the menu and the picker.
        _txtCat.setKeyListener(null);
        _txtFilename.setKeyListener(null);
        
        _radioGBK = (RadioButton) findViewById(R.id.chkGBK);
        // Each listener reacts only to becoming checked and then clears the other four. It refers
        // to buttons looked up further down, which works because no button is checked until all
        // five are assigned.
        _radioGBK.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                if(isChecked) {
                    _radioToGBK.setChecked(false);
                    _radioBIG5.setChecked(false);
                    _radioToBIG5.setChecked(false);
                    _radioENG.setChecked(false);
                }
            }
        });
        
        _radioToGBK = (RadioButton) findViewById(R.id.chkToGBK);
        _radioToGBK.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                if(isChecked) {
                    _radioGBK.setChecked(false);
                    _radioBIG5.setChecked(false);
                    _radioToBIG5.setChecked(false);
                    _radioENG.setChecked(false);
                }
            }
        });
        
        _radioBIG5 = (RadioButton) findViewById(R.id.chkBIG5);
        _radioBIG5.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                if(isChecked) {
                    _radioGBK.setChecked(false);
                    _radioToGBK.setChecked(false);
                    _radioToBIG5.setChecked(false);
                    _radioENG.setChecked(false);
                }
            }
        });
        
        _radioToBIG5 = (RadioButton) findViewById(R.id.chkToBIG5);
        _radioToBIG5.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                if(isChecked) {
                    _radioGBK.setChecked(false);
                    _radioToGBK.setChecked(false);
                    _radioBIG5.setChecked(false);
                    _radioENG.setChecked(false);
                }
            }
        });
        
        _radioENG = (RadioButton) findViewById(R.id.chkENG);
        _radioENG.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                if(isChecked) {
                    _radioGBK.setChecked(false);
                    _radioToGBK.setChecked(false);
                    _radioBIG5.setChecked(false);
                    _radioToBIG5.setChecked(false);
                }
            }
        });
        
        // A caller may preselect a file through the "file" extra; null or an empty string leaves
        // the field as it is.
        String filename = getIntent().getStringExtra("file");
        if(filename!=null && filename.length()>0) { _txtFilename.setText(filename); }
        
        // The default choice follows the app charset: GBK or BIG5 check the matching read option,
        // and anything else checks ENG. This must stay after all five buttons are assigned, since
        // checking one fires a listener that touches the others.
        if(MyApp.CHARSET.equals("GBK")) {
            _radioGBK.setChecked(true); 
        }else if(MyApp.CHARSET.equals("BIG5")) {
            _radioBIG5.setChecked(true);
        }else {
            _radioENG.setChecked(true);
        }
        
        Button btnCat = (Button) findViewById(R.id.btnCat);
        
        btnCat.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) {
                // The menu is rebuilt every time it opens, so edits saved in BookCatsActivity
                // appear on the next opening.
                String cats = ((MyApp)getApplicationContext()).getPreference("bookcats");
                if(cats==null) { cats = ""; }
                
                cats = AppUtils.mergeDirToCats(cats);
                
                menu.setHeaderTitle(_res.getString(R.string.menu_selectcat));
                
                String uncat = _res.getString(R.string.menu_uncat);
                
                int count = 0;
                
                if(cats.length()>0) {
                    // Item ids are position+1 and the order is the position. The menu_uncat label
                    // is skipped here but still counted, so ids never collide. For "A B", A gets
                    // id 1, B gets id 2 and the menu_uncat entry gets id 3.
                    String[] catList = cats.split(" ");
                    for(int i=0;i<catList.length;i++)
                    {
                        if(!catList[i].equals(uncat))
                            menu.add(0, i+1, i, catList[i]);
                    }
                    count = catList.length;
                }
                
                // The menu_uncat entry is appended last, after every stored category.
                menu.add(0, count+1, count, uncat);
                
                //bookcats entry
                if(count==0) {
                    // With no categories the menu_uncat entry takes id 1. This link to the
                    // category editor takes id 2 and group 1, which lets onContextItemSelected
                    // tell it apart.
                    menu.add(1, 2, 1, _res.getString(R.string.act_bookcats));
                }
            }
            
        });
        
        btnCat.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The context menu opens on a plain click as well as on a long press.
                v.showContextMenu();
            }
        });
        
        Button btnFile = (Button) findViewById(R.id.btnFile);
        btnFile.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent it = new Intent(AddBookActivity.this, FileListActivity.class);
                
                // The picker starts in a folder named in the field, or otherwise at the text
                // before the last slash, so "/x/books/a.epub" opens "/x/books". A slash at index
                // 0, as in "/a.epub", sends no path extra.
                String source = _txtFilename.getText().toString().trim();
                if(source.length()>0) {
                    //start browsing at the folder itself or at the file's parent folder
                    File fSource = new File(source);
                    if(fSource.exists() && fSource.isDirectory()) {
                        it.putExtra("path", source);
                    }else {
                        int p = source.lastIndexOf('/');
                        if(p>0) {
                            source = source.substring(0, p);
                            it.putExtra("path", source);
                        }
                    }
                }
                // Request code 1; onActivityResult checks only the result code.
                startActivityForResult(it, 1);
            }
            
        });
        
        Button btnAddBook = (Button) findViewById(R.id.btnAddBook);
        btnAddBook.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Importing needs mounted external storage; without it an error dialog is shown
                // and nothing starts.
                if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                {
                    AppUtils.showErrorDialog(AddBookActivity.this,_res.getString(R.string.error_nosdcard));
                    return;
                }
                
                //change currentPath
                String source = _txtFilename.getText().toString().trim();
                if(source.length()>0) {
                    // The text before the last slash is saved as "currentPath". When the field
                    // names a folder, this is that folder's parent.
                    int p = source.lastIndexOf('/');
                    if(p>0) {
                        source = source.substring(0, p);
                        MyApp appCtx = (MyApp)getApplicationContext();
                        appCtx.setProperty("currentPath", source);
                        appCtx.saveProps();
                    }
                }
                
                doAddBook();
            }
            
        });
        
        _viewInfo.setText("");
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // The task is cancelled only when the activity is really finishing, so an ordinary pause
        // leaves a running import alone.
        if(isFinishing() && _addTask!=null) {
            if(_addTask.getStatus()!=AsyncTask.Status.FINISHED) {
                _addTask.cancel(true);
                _addTask = null;
            }
        }
    }
    
    private void doAddBook() {
        // A new import starts only when none exists or the last one has finished or been
        // cancelled, so taps during an import are ignored.
        if(_addTask==null || _addTask.getStatus()==AsyncTask.Status.FINISHED || _addTask.isCancelled())
        {
            String source = _txtFilename.getText().toString().trim();
                
            if(source.length()>0) {
                // The menu_uncat label is sent to the task as an empty category.
                String cat = _txtCat.getText().toString().trim();
                //uncat?
                if(_res.getString(R.string.menu_uncat).equals(cat)) { cat = ""; }
                
                //default charset first
                String charset = MyApp.CHARSET;
                // GBK reads as GBK and BIG5 as BIG5. ToBIG5 reads GBK and converts to BIG5, and
                // ToGBK reads BIG5 and converts to GBK. ENG, or no checked button, keeps
                // MyApp.CHARSET with a null target.
                String toCharset = null;
                
                if(_radioGBK.isChecked()) {
                    charset = "GBK";
                }else if(_radioBIG5.isChecked()) {
                    charset = "BIG5";
                }else if(_radioToBIG5.isChecked()) {
                    charset = "GBK";
                    toCharset = "BIG5";
                }else if(_radioToGBK.isChecked()) {
                    charset = "BIG5";
                    toCharset = "GBK";
                }
                
                _addTask = new AddBookTask();
                
                // The argument order must match params[0]..params[3] in AddBookTask.
                _addTask.execute(source,cat,charset,toCharset);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(resultCode)
        {
        // On RESULT_OK the picker's "file" extra replaces the path; if the extra is missing, the
        // field keeps its text.
        case Activity.RESULT_OK:
            //fetch filename and set it
            String s = data.getStringExtra("file");
            if(s!=null) { _txtFilename.setText(s); }
            break;
        default:
            break;
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The editor link is recognised by group 1 plus its title. Any other entry, including
        // menu_uncat, is copied into the category field.
        String title = (String) item.getTitle();
        //bookcats entry?
        if(item.getGroupId()==1 && title.equals(_res.getString(R.string.act_bookcats)))
        {
            Intent it = new Intent(this,BookCatsActivity.class);
            startActivity(it);
        }else {
            _txtCat.setText(item.getTitle());
        }
        
        return true;
    }

    private void closeMe(String targetFile)
    {
        // The category is passed back only when it is a real one; menu_uncat or an empty field
        // returns RESULT_OK without data.
        String cat = _txtCat.getText().toString().trim();
        if(_res.getString(R.string.menu_uncat).equals(cat)) { cat = ""; }
        
        if(cat.length()>0) {
            Intent it = new Intent();
            it.putExtra("cat", cat);
            setResult(Activity.RESULT_OK, it);
        }else {
            setResult(Activity.RESULT_OK, null);
        }
        
        finish();
    }
    
    /**
     * 
     * params[0] : source filename or path
     * params[1] : cat
     * params[2] : charset
     * params[3] : target charset
     */
    private class AddBookTask extends AsyncTask<String, Integer, String> implements BookLoad.LoadHandler
    {
        /**
         * Built on the UI thread when doAddBook creates the task. The folder loop rewrites it for
         * each file so the status shows the file number.
         */
        private String info_busy = _res.getString(R.string.info_busy)+"...";
        
        /**
         * Set only when params[0] itself is loaded; a folder with matching files leaves it null.
         */
        private String targetFile = null;
        
        @Override
        protected void onPreExecute()
        {
            _viewInfo.setText(info_busy);
        }
        
        @Override
        protected String doInBackground(String... params)
        {
            String result = null;
            
            ArrayList<String> ebooks = null;
            
            // A folder is scanned one level deep for files ending in .epub, .zip or .pdf, in any
            // letter case, and subfolders are skipped. A null from listFiles, or no match, leaves
            // ebooks null.
            File f = new File(params[0]);
            if(f.isDirectory()) {
                //scan directory
                File[] fileList = f.listFiles();
                if(fileList!=null) {
                    int count = fileList.length;
                    for(int i=0;i<count;i++)
                    {
                        if(fileList[i].isDirectory()) continue;
                        
                        String lowerName = fileList[i].getName().toLowerCase();
                        
                        if(lowerName.endsWith(".epub") ||
                                lowerName.endsWith(".zip") ||
                                lowerName.endsWith(".pdf"))
                        {
                            if(ebooks==null) { ebooks = new ArrayList<String>(); }
                            ebooks.add(fileList[i].getAbsolutePath());
                        }
                    }
                }
            }
            
            try
            {
                // Matching files are loaded in turn with the same category and charsets. Otherwise
                // params[0] itself goes to loadBook, whether it is a file or a folder with no
                // matches. Any throw ends the loop, so files after the failing one are not loaded.
                if(ebooks!=null) {
                    int count = ebooks.size();
                    for(int i=0;i<count;i++)
                    {
                        // For the second file the label becomes the busy text followed by ":2...",
                        // and onProgressUpdate appends the reported number.
                        info_busy = _res.getString(R.string.info_busy) + ":" + (i+1)+"...";
                        BookLoad.getInstance().loadBook(ebooks.get(i),params[1],params[2],params[3],AddBookActivity.this,this);
                    }
                }else {
                    targetFile = BookLoad.getInstance().loadBook(params[0],params[1],params[2],params[3],AddBookActivity.this,this);
                }
                // Reached only when every loadBook call returned without throwing.
                result = "OK";
            }catch(Throwable t)
            {
                // An error without a message is shown by its name.
                result = t.getMessage();
                if(result==null) { result = t.toString(); }
            }
            
            return result;
        }
        
        protected void onProgressUpdate(Integer... values)
        {
            // Runs on the UI thread after publishProgress; values[0] is the number that was passed
            // to showProgress.
            _viewInfo.setText(info_busy+values[0]);
        }
        
        @Override
        protected void onPostExecute(String result)
        {
            // "OK" clears the status line and closes the screen. Any other text is an error
            // message that stays on screen, and the user can try again.
            if(result==null) { return; }
            
            if(result.equals("OK"))
            {
                _viewInfo.setText("");
                closeMe(targetFile);
            }else {
                _viewInfo.setText(result);
            }
        }

        @Override
        public void showProgress(int progress) throws Exception {
            // This is the handler passed to loadBook; publishProgress moves the value from the
            // background thread to onProgressUpdate.
            publishProgress(progress);
        }
    }
}
