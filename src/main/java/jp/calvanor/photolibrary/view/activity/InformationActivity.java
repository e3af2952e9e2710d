/*
 * Shows a fixed list of four text rows. A tap opens either the guide screen or InfoDisplayActivity
 * with the matching licence document from AppLicenseInfo.
 */
package jp.calvanor.photolibrary.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.epson.mobilephone.common.license.InfoDisplayActivity;
import com.epson.mobilephone.common.license.LicenseInfo;

import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.controller.settings.AppLicenseInfo;

/**
 * Lists the licence documents and the picture guide; opened from the home screen's menu.
 */
public class InformationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Rows 0 to 2 are the documents in LicenseInfo's order (types 1 to 3); the last is the guide.
        String[] items = new String[]{
                getString(R.string.EULA_Title),
                getString(R.string.Privacy_Statement_Title),
                getString(R.string.OSS_License_Title),
                getString(R.string.information_guide)
        };
        ListView listView = (ListView) findViewById(R.id.informationListView);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last row is the only one not mapped to a document type.
                if (position == 3) {
                    startActivity(new Intent(InformationActivity.this, GuideActivity.class));
                } else {
                    // The row position is added to the first document type, so position 0 opens
                    // DOCUMENT_TYPE_LICENSE itself and position 2 opens the type two above it;
                    // adding or reordering rows changes which document opens.
                    startActivity(InfoDisplayActivity.getStartIntent(InformationActivity.this,
                            AppLicenseInfo.getInstance(), LicenseInfo.DOCUMENT_TYPE_LICENSE + position));
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
