/*
 * Reads phone numbers and email addresses from the device contacts provider into an in-memory list
 * of ContactInfo. Each phone or email row gives one entry, ordered by the provider's sort key.
 * QueryContacts fills the list and getContacts returns that same list object. Each query appends
 * to what the list already holds.
 */
package com.dratedor.yijian.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import com.dratedor.yijian.sendUtility.Contact.ContactInfo;

import java.util.ArrayList;
import java.util.List;

public class ContactsManager 
{
	private Context context;	
	private List<ContactInfo> lstContacts = new ArrayList<ContactInfo>();
	
	/**
	 * DATA1 holds the number for phone rows and the address for email rows, so one column serves
	 * both kinds.
	 */
	private static final String[] Contacts_projection = new String[] 
    { 
        Data._ID, 
        Data.MIMETYPE,
        Data.DISPLAY_NAME, 
        Data.DATA1,
    };  
	
	
 
	public ContactsManager(Context context)
	{
		this.context = context;
	}
	
	public List<ContactInfo> getContacts()
	{
		return lstContacts;
	}
 
	public void QueryContacts()
	{
		ContentResolver resolver = context.getContentResolver();
		
		 // The selection keeps rows whose MIME type is the phone or email item type; a contact
		 // with two numbers and one email gives three entries.
		 Cursor ContactCursor = resolver.query(  
	                Data.CONTENT_URI, 
	                Contacts_projection,  
	                Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'" + " OR " 
                    + Data.MIMETYPE + "='" + Email.CONTENT_ITEM_TYPE + "'", 
	                null,  
	                "sort_key asc");
		 
		  // A null cursor leaves the list unchanged.
		  if (ContactCursor != null) 
		  {  
	         while ( ContactCursor.moveToNext() ) 
	         {  
	        	 ContactInfo Contact = new ContactInfo();
	        	 
	        	 Contact.StrDataID = ContactCursor.getString(ContactCursor.getColumnIndex(Data._ID)); 
	        	 Contact.StrDisplayName = ContactCursor.getString(ContactCursor.getColumnIndex(Data.DISPLAY_NAME));
	        	 Contact.strDataType = ContactCursor.getString(ContactCursor.getColumnIndex(Data.MIMETYPE));
				 
	        	 if(Contact.strDataType.equals(Phone.CONTENT_ITEM_TYPE))
	        	 {
	        		 Contact.StrNumber = ContactCursor.getString(ContactCursor.getColumnIndex(Data.DATA1)); 
	        	 }
	        	 else
	        	 {
	        		 Contact.StrEmail = ContactCursor.getString(ContactCursor.getColumnIndex(Data.DATA1)); 
	        	 }
	        	 
	        	 lstContacts.add(Contact);		  	         	         
	         }  
	          
	         ContactCursor.close();  
		  } 		
	}	
}
