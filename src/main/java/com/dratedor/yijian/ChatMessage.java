/*
 * Plain data holder for one chat entry: who sent it, what kind of message it is, its text, time,
 * user ID and delivery status. All fields are public, with a few accessors.
 */
package com.dratedor.yijian;

public class ChatMessage {

    /**
     * owner takes one of these three values, status one of the SEND_ constants and msgType one of
     * the MSG_TYPE_ constants; nothing in this class checks the ranges.
     */
    public static final int OWNER_FRIEND    = 0;
    public static final int OWNER_ME        = 1;
    public static final int OWNER_SYS       = 2; 
    
    public static final int SEND_OK         = 0;
    public static final int SEND_FAIL       = 1; 
    public static final int SENDING         = 2; 
    
    public static final int MSG_TYPE_TEXT   = 0;
    public static final int MSG_TYPE_LOC    = 1;
    public static final int MSG_TYPE_INFO   = 2;
    public static final int MSG_TYPE_REQUEST = 3;
    public static final int MSG_TYPE_SHARE  = 4;


    public long id;   
    public int owner;  
    public int msgType; 
    public String content; 
    public long time;  
    public String userID;
    public int status;

    /**
     * Neither constructor sets this field, so it stays 0 until it is assigned directly.
     */
    public int unProcessedItemStatus;
    
    public ChatMessage(){}
    public ChatMessage(long id, int owner, int msgType, String content, long time,String UserID,int status)
    {
        this.id = id;
        this.owner = owner;
        this.msgType = msgType;
        this.content = content;
        this.time = time;
        this.userID = UserID;
        this.status = status;
    }
    public int getOwner() {
        return owner;
    }

    public void setOwner(int owner) {
        this.owner = owner;
    }

    public int getType() {
        return msgType;
    }

    public void setType(int msgType) {
        this.msgType = msgType;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Returns the stored String as a CharSequence, so null content comes back as null.
     */
    public CharSequence getContent() {
        return content;
    }
}
