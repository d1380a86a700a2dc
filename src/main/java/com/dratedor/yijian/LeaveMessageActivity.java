/*
 * Edits the message text attached to a share; the field is prefilled from CacheFile and extended
 * by tapping stock phrases. Both the back key and the action-bar up button save the text through
 * CacheFile.SetShareLastSelectedMsg, storing null when it is empty. Both then finish with result
 * code LEAVE_MESSAGE and an empty Intent, so the caller reads the message back from CacheFile and
 * not from the result.
 */
package com.dratedor.yijian;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dratedor.yijian.manager.ActionBarManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeaveMessageActivity extends BaseActivity{
	private EditText  mes=null;
	
	@Override  
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_leavemessage);
		
		ActionBarManager.SetMyActionBar(this);
		ActionBarManager.SetDisplayHomeAsUpEnabled(this, true,
				new ActionBarManager.OnBackButtonClickListener() {
					@Override
					public void onClicked() {
						GoBack();
					}
				});
		ActionBarManager.SetTitle(LeaveMessageActivity.this, R.string.title_leave_message);
		// The keyboard starts hidden, and the window resizes when it opens so the phrase list
		// stays reachable.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		mainHandler = new Handler(){
			public void handleMessage(Message msg){
			}
		}
		;
		mes = (EditText) findViewById(R.id.edit_message);
		String strMessage = CacheFile.GetShareLastSelectedMsg(this);
		if(strMessage != null){
			mes.setText(strMessage);
			// The cursor is placed at the end, so typing continues after the restored text.
			mes.setSelection(strMessage.length());
		}
		
		ListView list_commonMes=(ListView)findViewById(R.id.list_common_message);
		// Each map's "mes" value is bound to R.id.list_item in its row.
		SimpleAdapter adapter=new SimpleAdapter(this, getData(), R.layout.list_item_destination, new String[]{"mes"}, new int[]{R.id.list_item});
		list_commonMes.setAdapter(adapter);

		AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				ListView lv=(ListView)parent;
				@SuppressWarnings("unchecked")
				HashMap<String,Object> text=(HashMap<String,Object>) lv.getItemAtPosition(position);
				// The tapped phrase is appended to the current text instead of replacing it.
				mes.setText(mes.getText()+text.get("mes").toString());
				mes.setSelection(mes.getText().length());
			}
			
		};
		
		list_commonMes.setOnItemClickListener(onItemClickListener);
	}
	
	private List<Map<String, Object>> getData()  
    {     
        List<Map<String, Object>> list=new ArrayList<Map<String, Object>>();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("mes", getResources().getString(R.string.message1));  
        list.add(map);  
          
        map = new HashMap<String, Object>();  
        map.put("mes",  getResources().getString(R.string.message2));  
        list.add(map);  
          
        map = new HashMap<String, Object>();  
        map.put("mes",  getResources().getString(R.string.message3));  
        list.add(map);  
          
        map = new HashMap<String, Object>();  
        map.put("mes",  getResources().getString(R.string.message4));  
        list.add(map);  
        return list;  
    } 
	
	/**
	 * Returns true for the back key; other keys go to the default handling.
	 */
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
         if(keyCode == KeyEvent.KEYCODE_BACK) { 
        	 Intent data = new Intent();
        	 // Empty text is stored as null, which clears the saved message.
        	 if(mes.getText().toString().isEmpty()){
        		 CacheFile.SetShareLastSelectedMsg(this, null);
			}else{
					CacheFile.SetShareLastSelectedMsg(this, mes.getText().toString());
			}
        	 setResult(Constants.LEAVE_MESSAGE,data);
                finish();
                return true;
         }
         return super.onKeyDown(keyCode, event);  
     }  


	private void GoBack()
	{
		Intent data = new Intent();
		if (mes.getText().toString().isEmpty())
		{
			CacheFile.SetShareLastSelectedMsg(this, null);
		} else
		{
			CacheFile.SetShareLastSelectedMsg(this, mes.getText().toString());
		}
		setResult(Constants.LEAVE_MESSAGE, data);
		finish();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case android.R.id.home:
			GoBack();
			break;
		}
		return true;
	}


	protected void onDestroy()
	{
		super.onDestroy();
	}

}
