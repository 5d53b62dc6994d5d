/*
 * Lists phone contacts alphabetically with a letter index bar and passes the picked name on to
 * PhoneActivity. onCreate reads the contacts provider ordered by its sort_key column and keeps one
 * entry for each run of identical names. It builds two index-aligned lists: beans (name, number,
 * group letter, group-head flag) for SimpleAdapterForGetPhoneAddress and the index bar, and
 * listData (name only) for display. The index bar jumps to the first contact whose letter is at or
 * after the touched one. Device, key and phone extras received on start are forwarded unchanged to
 * PhoneActivity on a pick, or to KeyReceiverActivity on back.
 */
package com.example.manage;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evvoro.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class GetPhoneAddressActivity extends ListActivity{
	
	private IndexBar indexBar;
	private TextView tvShow;
	private String mDeviceName;
	private String mDeviceId;
	private String device_id_selected;
	private String device_name_selected;
	private String phone_number;
	public String key_type_selected;
	private String activity_from;
	private String fragment_name;
	public static final String EXTRAS_DEVICE_NAME = "BLE_DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ID = "BLE_DEVICE_ID";
	public static final String EXTRAS_ACTIVITY_FROM = "ACTIVITY_FROM";
	public static final String EXTRAS_FRAGMENT_NAME = "FRAGMENT_NAME";
	public static final String EXTRAS_PHONE_NUM = "PHONE_NUM";
	public static final String EXTRAS_DEVICE_SELECTED_ID = "DEVICE_SELECTED_ID";
	public static final String EXTRAS_DEVICE_SELECTED_NAME = "DEVICE_SELECTED_NAME";
	public static final String EXTRAS_KEY_SELECTED_TYPE = "KEY_SELECTED_TYPE";
	public static final String EXTRAS_ORIGINAL = "FROM_ORIGINAL";
	public static final String EXTRAS_EMAIL_INPUT = "EMAIL_INPUT";
	
	private String[] PHONES_PROJECTION = new String[] {  
	        Phone.DISPLAY_NAME, Phone.NUMBER, "sort_key"};  
	// 联系人显示名称      
	   private static final int PHONES_DISPLAY_NAME_INDEX = 0;  
	   
	   /**
	    * Filled once in onCreate and read afterwards by the adapter and the index listener; its
	    * positions match listData one to one.
	    */
	   List<Contacts> beans=new ArrayList<Contacts>();

	   @Override
	   protected void onCreate(Bundle savedInstanceState) {  
	       super.onCreate(savedInstanceState);  
	       setContentView(R.layout.get_phone_address_activity);  
	       ActionBar actionBar = getActionBar();
			actionBar.hide();
	        
	       Intent intent = getIntent();
	       mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
	       mDeviceId = intent.getStringExtra(EXTRAS_DEVICE_ID);
	       activity_from = intent.getStringExtra(EXTRAS_ACTIVITY_FROM);	       
	       fragment_name = intent.getStringExtra(EXTRAS_FRAGMENT_NAME);
	       
	       phone_number = intent.getStringExtra(EXTRAS_PHONE_NUM);
	       
	       // The selected device id falls back to the incoming device id, then to the empty
	       // string, so it is never null. device_name_selected and key_type_selected stay null
	       // when they are not passed.
	       if(intent.getStringExtra(EXTRAS_DEVICE_SELECTED_ID) != null)	       
	    	   device_id_selected = intent.getStringExtra(EXTRAS_DEVICE_SELECTED_ID);
	       else if(mDeviceId != null)
	    	   device_id_selected = mDeviceId;
	       else
	    	   device_id_selected = "";
	       
	       if(intent.getStringExtra(EXTRAS_DEVICE_SELECTED_NAME) != null)
	    	   device_name_selected = intent.getStringExtra(EXTRAS_DEVICE_SELECTED_NAME);	
	      
	       if(intent.getStringExtra(EXTRAS_KEY_SELECTED_TYPE) != null)
	    	   key_type_selected = intent.getStringExtra(EXTRAS_KEY_SELECTED_TYPE);	       
	       
	       List<Map<String, String>> listData=new ArrayList<Map<String,String>>();  
	       indexBar=(IndexBar) findViewById(R.id.indexBar);  
	       tvShow=(TextView) findViewById(R.id.tvShow);
	       TextView view = (TextView) findViewById(R.id.tv_activity_title);

	     //得到ContentResolver对象 
	    ContentResolver resolver = getContentResolver(); 
	         //取得电话本中开始一项的光标   
	    Cursor c = resolver.query( Phone.CONTENT_URI,  
	                     new String[]{Phone.DISPLAY_NAME,"sort_key", Phone.CONTACT_ID,Phone.NUMBER},  
	                     null,null,"sort_key COLLATE LOCALIZED asc"); 
	    
	          // The query's columns are 0 display name, 1 sort_key, 2 contact id and 3 number,
	          // matching PHONES_DISPLAY_NAME_INDEX and the literal indexes below. lastSort starts
	          // as a space, which no group letter equals, so the first kept contact always opens a
	          // group.
	          char lastSort=' ';  
	         //循环遍历   
	         listData.clear();
	         while(c.moveToNext())  {  
	               
	              Contacts bean=new Contacts();  
	               
	              //取得联系人名字  
	              bean.name=c.getString(PHONES_DISPLAY_NAME_INDEX);  
	              
	             	System.out.println("name"+c.getString(PHONES_DISPLAY_NAME_INDEX));
	           
	              //取得电话号码    
	              bean.number=c.getString(3).replace(" ", "");  
		              
	              //获取首字母
	              System.out.println("before"+c.getString(PHONES_DISPLAY_NAME_INDEX).charAt(0));
                  
	              	String frist = converterToFirstSpell(String.valueOf(c.getString(PHONES_DISPLAY_NAME_INDEX).charAt(0))).toUpperCase();
	              	char letter = frist.charAt(0);
	              	System.out.println("test"+letter);
	              
	              // The group letter is the first character of sort_key, upper-cased, with A to Z
	              // kept as they are and anything else turned into '#'. A row whose name equals
	              // the last kept one is then skipped before any state changes, so rows with the
	              // same name that follow each other give one entry.
	              letter = GetPhoneAddressActivity.getSortKey(c.getString(1)).charAt(0);
	              
	              //如果最后item内容跟现在存的一样
	              if(beans.size()!=0)
		              if(beans.get(beans.size()-1).name.equals(bean.name))
		            	 continue;
	              

			    	   // getSortKey already returns only A to Z or '#', so this check keeps the
			    	   // same mapping for the stored char.
			    	   if(letter >= 'A' && letter <= 'Z'){
			    		   bean.sortKey = letter;
			    	   }else{
			    		   bean.sortKey = '#';
			    	   }
			    	   
			    	   //如果上一个联系人和这个不是同一个字母开头  
			    	   if(lastSort != bean.sortKey){
			    		   // Example: kept letters A, A, B give isHead true, false, true; the
			    		   // adapter receives these flags through beans.
			    		   lastSort = bean.sortKey;
			    		   bean.isHead=true;
			    	   }
	              	   
	              // beans and listData are appended together, so position i in the list always
	              // names beans.get(i).
	              beans.add(bean);  
	              
	              Map<String, String> map=new HashMap<String, String>();  
	              map.put("phone", bean.name);  
	              listData.add(map);
	              
	         }
	         c.close();
	              
	          // The adapter shows listData's "phone" value in textViewPhone and also receives
	          // beans.
	          SimpleAdapterForGetPhoneAddress adapter=new SimpleAdapterForGetPhoneAddress(this, listData, R.layout.custom_phone_view,  
	                  new String[]{"phone"}, new int[]{R.id.textViewPhone}, beans);
	          
	          setListAdapter(adapter);
	          
	          //对IndexBar注册事件
	          indexBar.setOnIndexSelectedListener(new IndexBar.OnIndexSelectedListener() {  
	                
	              //索引变化时调用
	              @Override
	              public void indexChange(char index) {  
	                    
	                  tvShow.setVisibility(View.VISIBLE);  
	                  tvShow.setText(index+"");  
	                      
	                  // The scan runs in list order, which is sort_key order, and selects the
	                  // first contact whose letter is the touched one or later. Example: letters
	                  // A, B, D with index C select position 2. Index '#' selects position 0,
	                  // because '#' sorts below every letter.
	                  for(int i=0;i<beans.size();i++)  {  
	                          
	                      //如果首字母大于等于index就定位到该位置  
	                      if(beans.get(i).sortKey>index||beans.get(i).sortKey==index)  {  
	                              
	                          //设置这个序列的选项 
	                          setSelection(i);  
	                          return;  
	                      }  
	                  }  
	                  
	                  //没有不小于index的首字母就选择最后一个 
	                  setSelection(beans.size()-1);  
	              }  

				@Override
				public void indexSelected(char index) {
					// Hides the letter overlay that indexChange showed, once the selection ends.
					tvShow.setVisibility(View.GONE);					
				}  
	         });
	   
	}
	  @Override 
	   protected void onListItemClick(ListView l, View v, int position, long id) {
		 super.onListItemClick(l, v, position, id);
		 
		 // The item is the map built in onCreate, so its "phone" key holds the contact's display
		 // name, not a number.
		 String name = (String) ((HashMap)getListAdapter().getItem(position)).get("phone");
		 		 
		 Intent intent = new Intent(this, PhoneActivity.class);
		 	
		 intent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
		 intent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
		 intent.putExtra(EXTRAS_ACTIVITY_FROM, activity_from);
		 intent.putExtra(EXTRAS_FRAGMENT_NAME, fragment_name);
		 intent.putExtra(EXTRAS_DEVICE_SELECTED_ID, device_id_selected);
		 intent.putExtra(EXTRAS_DEVICE_SELECTED_NAME, device_name_selected);
		 intent.putExtra(EXTRAS_KEY_SELECTED_TYPE, key_type_selected);
		 intent.putExtra(EXTRAS_PHONE_NUM, phone_number);
		 // Only the name is added to the forwarded extras; this pick screen finishes so
		 // PhoneActivity replaces it.
		 intent.putExtra("name", name);
		 
		 startActivity(intent);
		 finish();		 
		  
	  }
	  
	  public void onBackPressed(View view) {
			// Takes a View, so the system back key does not call it. It returns to
			// KeyReceiverActivity with the same extras, except the contact name.
			Intent intent = new Intent(this, KeyReceiverActivity.class);	
			
			intent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
			intent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
			intent.putExtra(EXTRAS_ACTIVITY_FROM, activity_from);
			intent.putExtra(EXTRAS_FRAGMENT_NAME, fragment_name);
			intent.putExtra(EXTRAS_DEVICE_SELECTED_ID, device_id_selected);
			intent.putExtra(EXTRAS_DEVICE_SELECTED_NAME, device_name_selected);
			intent.putExtra(EXTRAS_KEY_SELECTED_TYPE, key_type_selected);	
			intent.putExtra(EXTRAS_PHONE_NUM, phone_number);
			
			startActivity(intent);
			finish();
		}
	  
	  /**
	   * Each Chinese character becomes the first letter of its first pinyin reading, lowercase
	   * and toneless. Other characters are copied as they are. For example, "张a" gives "za".
	   */
	  public String converterToFirstSpell(String chines){
		    String pinyinName = "";
		    char[] nameChar = chines.toCharArray();
		    HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
		    defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		    defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		    for (int i = 0; i < nameChar.length; i++) {
		        // Characters above 128 go through the pinyin lookup; a character that throws the
		        // format exception is left out of the result.
		        if (nameChar[i] > 128) {
		            try {
		                String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(nameChar[i], defaultFormat);
		                // A character with no readings is kept as it is.
		                pinyinName += pinyin.length > 0 ? pinyin[0].charAt(0) : nameChar[i];
		            } catch (BadHanyuPinyinOutputFormatCombination e) {
		                e.printStackTrace();
		            }
		        } else {
		            pinyinName += nameChar[i];
		        }
		    }
		    return pinyinName;
		}
	  
			private static String getSortKey(String sortKeyString) {  
				// Precondition: sortKeyString is non-empty, since substring(0, 1) throws on an
				// empty string. Example: "b..." gives "B", and a string starting with a digit
				// gives "#".
				String key = sortKeyString.substring(0, 1).toUpperCase();  
				if (key.matches("[A-Z]")) {  
					return key;  
				} else {  
					return "#";  
				}  
			} 	  
}
