/*
 * Lists the launchable apps that are not system apps in a single-choice list and returns the
 * tapped one to the calling activity. buildListAdapter asks the package manager for launcher
 * activities and keeps those whose application lacks FLAG_SYSTEM. Each one becomes an item holding
 * the package name and the label. A tap passes the item to chooseApp, which puts both into the
 * "app_id" and "app_title" extras with RESULT_OK and finishes.
 */
package com.alvero.mobile.wisbook.book;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvero.mobile.wisbook.BaseActivity;
import com.alvero.mobile.wisbook.MyListAdapter;
import com.alvero.mobile.wisbook.R;

import java.util.ArrayList;
import java.util.List;

public class AppListActivity extends BaseActivity {

    private ListView _lvApps = null;
    
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.mylist);
        
        _act="applist";
        
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_title);
        
        TextView textTitle = (TextView)findViewById(R.id.title);
        textTitle.setText(R.string.title_dict_add);
        
        _lvApps = (ListView) findViewById(R.id.listview1);
        _lvApps.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        _lvApps.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // The item comes from the adapter built in buildListAdapter; a null item is
                // ignored.
                MyListAdapter.ItemVO aItem = (MyListAdapter.ItemVO)parent.getAdapter().getItem(position);
                if(aItem!=null)
                {
                    chooseApp(aItem);
                }
            }
        });
        
        MyListAdapter adapter = buildListAdapter();
        _lvApps.setAdapter(adapter);
    }

    private MyListAdapter buildListAdapter()
    {
        ArrayList<MyListAdapter.ItemVO>items = new ArrayList<MyListAdapter.ItemVO>();
        
        PackageManager pm = getPackageManager();
        
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        
        // The query returns one ResolveInfo per launcher activity, so an app with two launcher
        // activities appears twice.
        List<ResolveInfo> apps = getPackageManager().queryIntentActivities(
                mainIntent, 0);
        
        //list only launchable non-system apps
        for(ResolveInfo info:apps)
        {
            // The masked value is either 0 or FLAG_SYSTEM, so this test passes only when the
            // system flag is clear.
            if((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <=0)
            {
                MyListAdapter.ItemVO item = new MyListAdapter.ItemVO();
                item.tag = MyListAdapter.ITEM_APP;
                item.data = info.activityInfo.packageName;
                item.title_disp = info.loadLabel(pm).toString();
                
                items.add(item);
            }
        }
        
        return new MyListAdapter(this,items);
    }
    
    private void chooseApp(MyListAdapter.ItemVO aItem)
    {
        Intent it = new Intent();
        // The package name goes back as "app_id" and the label shown in the list as "app_title".
        it.putExtra("app_id", aItem.data);
        it.putExtra("app_title", aItem.title_disp);
        setResult(Activity.RESULT_OK, it);
        finish();
    }
}
