/*
 * Edits the space-separated category list kept in the "bookcats" preference. onCreate loads the
 * preference, passes it through AppUtils.mergeDirToCats and shows it in a text field. The save
 * button cleans the text, passes it through mergeDirToCats again, stores it and closes the screen.
 */
package com.alvero.mobile.wisbook.book;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alvero.mobile.wisbook.AppUtils;
import com.alvero.mobile.wisbook.BaseActivity;
import com.alvero.mobile.wisbook.MyApp;
import com.alvero.mobile.wisbook.R;

public class BookCatsActivity extends BaseActivity {

    private EditText _txtCats;
    
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.book_cats);
        
        _act="bookcats";
        
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_title);
        
        TextView textTitle = (TextView)findViewById(R.id.title);
        textTitle.setText(R.string.act_bookcats);
        
        //read
        String cats = ((MyApp)getApplicationContext()).getPreference("bookcats");
        // A missing preference is treated as an empty list.
        if(cats==null) { cats = ""; }
        
        cats = AppUtils.mergeDirToCats(cats);
        
        _txtCats = (EditText)findViewById(R.id.txtCats);
        _txtCats.setText(cats);
        
        Button btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                String cats = _txtCats.getText().toString().trim();
                if(cats.length()>0) {
                    //remove invalid
                    String[] catList = cats.split(" ");
                    StringBuilder sb = new StringBuilder();
                    for(int i=0;i<catList.length;i++)
                    {
                        if(catList[i].length()>0 && !catList[i].equals(_res.getString(R.string.menu_uncat)))
                        {
                            sb.append(catList[i]).append(" ");
                        }
                    }
                    cats = sb.toString().trim();
                }
                
                // The merge runs even on empty text, so the stored value is whatever
                // mergeDirToCats returns for it.
                cats = AppUtils.mergeDirToCats(cats);
                
                ((MyApp)getApplicationContext()).setPreference("bookcats", cats);
                
                finish();
            }
            
        });
    }
}
