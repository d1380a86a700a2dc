/*
 * Screen where a user picks a nickname and a profile photo before entering MainActivity. The
 * nickname is prefilled from the saved local account or, failing that, from a third-party login
 * extra. The photo goes from ImgSelectionOnClickListener through gallery or camera results and a
 * crop step to SetPicToView, which shrinks it and posts message 3 to mainHandler for display. The
 * single Bitmap in img is recycled on replacement, on destroy and on back, and it is kept across
 * recreation as PNG bytes. NicknameLayout reports when the keyboard shows, and onSizeChanged
 * shifts the layout.
 */
package com.dratedor.yijian;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

//用户设置昵称的界面
public class NicknameActivity extends BaseActivity implements NicknameLayout.OnSizeChangedListener
{
    private final static String TAG = "NicknameActivity";
    private ImageView imageView;
    /**
     * Holds the only photo bitmap. Every path that replaces or drops it recycles the old one
     * first.
     */
    private Bitmap img = null;
    private EditText edt_nickname;
    private MainApplication application = null;
    private TextView text_errnote = null;
    private NicknameLayout layout;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_set_nickname);

        //设置布局大小响应键盘变化
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        );

		layout = (NicknameLayout)findViewById(R.id.root_layout);
		layout.SetOnSizeChangedListener(this);

        application = (MainApplication) getApplication();
        // The application is set up before the rest of this screen's setup.
        application.initApplication(true);
        application.SetUncaughtExceptionHandler("NicknameActivity");

        imageView=(ImageView)findViewById(R.id.photo);
        mainHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {

                switch (msg.what)
                {
                    // Message 3 comes from SetPicToView. Clearing the bitmap first makes the view
                    // take the new image even when the reference looks unchanged.
                    case 3:
                        if(null != img && !img.isRecycled())
                        {
                            imageView.setImageBitmap(null);
                            imageView.setImageBitmap(img);
                            imageView.invalidate();
                        }

                        break;
                }
            }
        };
        edt_nickname=(EditText)findViewById(R.id.nickName);
        text_errnote=(TextView)findViewById(R.id.text_error);
        // Limits and checks nickname input, with text_errnote as the place for its error note.
        edt_nickname.addTextChangedListener(new MaxLenghtWatch(edt_nickname, text_errnote, Constants.NICKNAME_LENGTH, View.INVISIBLE));
        MyLocalAccount localAccount=new MyLocalAccount();
        String nicknameString=localAccount.GetNickName(this);
        // A saved local nickname wins. The intent's "nickname" is used only when none is saved and
        // "default" is true.
        if(null == nicknameString || nicknameString.equals(""))
        {
            //从第三方者登录
            Intent intent = getIntent();
            if(null != intent && intent.getBooleanExtra("default", false))
            {
                String nickname = intent.getStringExtra("nickname");
                edt_nickname.setText(nickname);
            }
        }
        else
        {
            edt_nickname.setText(nicknameString);
        }
        
        imageView.setImageBitmap(null);
        // img is still null here in a newly created activity, so the default icon is shown. A
        // saved photo comes back later in onRestoreInstanceState.
        if(null != img && !img.isRecycled())
        {
            imageView.setImageBitmap(img);
        }
        else
        {
            imageView.setImageResource(R.drawable.ic_action_person_default);
        }
        ImgSelectionOnClickListener listener=new ImgSelectionOnClickListener(this);
        imageView.setOnClickListener(listener);
        Button btn_ok=(Button)findViewById(R.id.btn_nickname_ok);
        btn_ok.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String strNickName=edt_nickname.getText().toString();
                if(strNickName.equals(""))
                {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.nickname_hint), Toast.LENGTH_SHORT).show();
                }
                else
                if(strNickName.length()>Constants.NICKNAME_LENGTH || strNickName.length()<1)
                {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.shorter_nickname), Toast.LENGTH_SHORT).show();
                }
                else
                {
                	// The photo is optional, so only the nickname is always saved.
                	if( null != img && !img.isRecycled() )
                		MyLocalAccount.SavePhoto(NicknameActivity.this, img);

                    MyLocalAccount.SaveNickName(NicknameActivity.this, strNickName);

                    Intent intent=new Intent();
                    // The "flag" value 11 is handed to MainActivity, and finish() takes this
                    // screen off the back stack.
                    intent.putExtra("flag", 11);
                    intent.setClass(NicknameActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

	@Override
	public void onSizeChanged(boolean flag)
	{
		// true means the keyboard is showing. The negative top padding moves the content up, and
		// false puts it back.
		if (flag)
		{
			layout.setPadding(0, -159, 0 ,0);
		}
		else
		{
			layout.setPadding(0, 0, 0 ,0);
		}
	}
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        /*
         * 第三方授权登录后，进入个人信息界面
         * 需要显示获取的第三方昵称
         * 第二次调用个人信息界面时，不需要在更新昵称内容
         */
        if (null != intent && intent.getBooleanExtra("default", false))
        {
            // Fills the name only when the field is empty, so a name already typed or loaded is
            // never overwritten by a later login intent.
            if (edt_nickname.getText().length() <= 0)
            {
                edt_nickname.setText(intent.getStringExtra("nickname"));
            }
        }
        
    }

    // 将进行完剪裁后的图片显示到UI界面上
    public void SetPicToView()
    {
        Bitmap tempImg = ImgSelect.GetFinalImg();
        if( tempImg != null )
        {
	        // The old bitmap is recycled before the reference is swapped, so only one photo bitmap
	        // stays alive here.
	        if( img != null )
	        {
	    		if( !img.isRecycled() )
	    			img.recycle();
	    		img = null;
	        }
	        img = tempImg;
	
	        if(null != img && img.getHeight() > 0 && img.getWidth() > 0)
	        {
	            // Scales when either side is over 128. A 300x200 crop, for example, becomes
	            // 128x128.
	            if (img.getHeight() > Constants.PROFILE_IMAGE_HEIGHT || img.getWidth() > Constants.PROFILE_IMAGE_WIDTH)
	            {
	                //将Bitmap按给定的width,height缩放
	                img= ImageProcess.CreateScaledBitmap(img, Constants.PROFILE_IMAGE_WIDTH, Constants.PROFILE_IMAGE_HEIGHT, true);
	            }
	            // The display goes through mainHandler instead of setting the image here.
	            mainHandler.sendEmptyMessageDelayed(3, 0);
	        }
        }
    }

    @Override
    protected void onActivityResult(int iRequestCode, int iResultCode, Intent data)
    {
        super.onActivityResult(iRequestCode, iResultCode, data);
        // 从相册选取图片后进行剪裁
        if( iRequestCode == ImgSelect.REQUEST_PICK && iResultCode == RESULT_OK && data != null )
        {
            Uri selectedImageUri = data.getData();
            ImgSelect.startImageZoom(NicknameActivity.this, selectedImageUri);
        }

        // 剪裁完成
        if( iRequestCode == ImgSelect.REQUEST_ZOOM && iResultCode == RESULT_OK )
        {
            SetPicToView();
            edt_nickname.findFocus();
            ImgSelect.Release();
        }
        
        // 拍照后对临时文件进行剪裁
        if( iRequestCode == ImgSelect.REQUEST_CAMERA && iResultCode == RESULT_OK )
        {
            ImgSelect.startImageZoom(NicknameActivity.this, Uri.fromFile(ImgSelect.GetTempFile()));
        }
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    protected void onDestroy()
    {
		if( null != img )
    	{
    		if( !img.isRecycled() )
    		{
    			img.recycle();
    		}
    		img = null;
    	}
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Only the first down event of the back key is handled, so a held key does not run exit
        // more than once.
        if( event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getRepeatCount() == 0 )
        {
    		if( null != img )
	    	{
	    		if( !img.isRecycled() )
	    		{
	    			img.recycle();
	    		}
	    		img = null;
	    	}
            // Back does not just close this screen. The bitmap is freed first, then
            // ExitApplication.exit is called and the event is consumed.
            ExitApplication.getInstance().exit("NicknamgeActivity");
            return true;
        }
        else
        {
            return super.dispatchKeyEvent(event);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        if( img != null )
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG ignores the quality value of 100, so the saved bytes hold the photo without
            // loss.
            img.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] bitmapByte = baos.toByteArray();
            outState.putByteArray("image", bitmapByte);

        }
        
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        byte[] bis = savedInstanceState.getByteArray("image");
        if( bis != null )
        {
    		// Any bitmap already held is recycled before the decoded one takes its place.
    		if( img != null )
	    	{
	    		img.recycle();
	    		img = null;
	    	}
    		
            img = BitmapFactory.decodeByteArray(bis, 0, bis.length);

        }
        if( null != img && !img.isRecycled())
        {
            imageView.setImageBitmap(img);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    

}
