/*
 * Sends a command string to a TV device on the local network and reports whether the TV
 * acknowledged it. onCreate reads the command from the "shell" extra and starts a ConServerTasker
 * that is given the handler. The button opens a QR scanner, and the scanned text supplies the TV's
 * address. onActivityResult puts this phone's local IP into the command and sends it with
 * ConClientTasker on a background thread. Three seconds later the button is reset, and failure is
 * reported unless the handler has already marked the connection successful.
 */
package m20.bgm.downloader.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.yzq.zxinglibrary.android.CaptureActivity;
import com.yzq.zxinglibrary.bean.ZxingConfig;

import java.io.IOException;
import java.net.SocketException;

import m20.bgm.downloader.R;
import m20.bgm.downloader.tvclient.ConClientTasker;
import m20.bgm.downloader.tvclient.ConServerTasker;
import m20.bgm.downloader.tvclient.NetworkUtils;
import m20.bgm.downloader.utils.UIUtils;

public class TVConnectActivity extends Activity {
    /**
     * Address taken from the scanned QR code; it is used only in the success toast.
     */
    private String TVBoxIPAddress =  "";
    /**
     * Command from the "shell" extra; its [bgmTV_IPINFO] placeholder is replaced by this phone's
     * IP before sending.
     */
    private String shellCommand = "";
    private Handler handlerTimer;
    /**
     * Created on the main thread, so it runs there and can touch views. It acts only on message
     * code 114514 whose "bgmdowntv_server" string equals the success marker. It then sets the
     * button text to "连接成功", the exact text the delayed check in onActivityResult looks for, and
     * opens TVConnectSuccessActivity.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 114514){
                if(msg.getData().getString("bgmdowntv_server").equals("[bgmTV_ActionCallbackSuccess]")){
                    ((Button)findViewById(R.id.scan_qrcode)).setText("连接成功");
                    Toast.makeText(TVConnectActivity.this, "连接电视 " + TVBoxIPAddress +" 成功", Toast.LENGTH_SHORT).show();
                    Intent successHint = new Intent(TVConnectActivity.this, TVConnectSuccessActivity.class);
                    startActivity(successHint);
                }
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_connect);
        ((Toolbar)findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        shellCommand = getIntent().getStringExtra("shell");
        // The bare connection-test command gets a hint about testing the TV connection; any other
        // command gets the hint to scan and send.
        if(shellCommand.equals("[bgmTV_tryConnectAction][bgmTV_IPINFO]")){
            ((TextView)findViewById(R.id.connect_hint)).setText("测试电视设备能否正常连接及通信，请点击下方");
        }else{
            ((TextView)findViewById(R.id.connect_hint)).setText("扫描二维码以发送指令到电视");
        }
        // The listener starts before any scan, so it is already running when the TV replies.
        launchServer();
        ((Button)findViewById(R.id.scan_qrcode)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Below Android 6.0 the camera permission is granted at install, so the scanner
                // opens at once. On newer versions a missing permission is requested with code 222
                // and nothing opens, so the user must tap again after granting it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(TVConnectActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(TVConnectActivity.this, new String[]{Manifest.permission.CAMERA}, 222);
                        Toast.makeText(TVConnectActivity.this, "请授权相机权限哦~", Toast.LENGTH_SHORT).show();
                    } else {
                        startQRCodeScanner();
                    }
                } else {
                    startQRCodeScanner();
                }
            }
        });
        if(UIUtils.isDarkMode(this)){
            ((LinearLayout)findViewById(R.id.main_content_frame)).setBackgroundColor(getResources().getColor(R.color.black));
            ((Toolbar)findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.blue_600));
            ((TextView)findViewById(R.id.connect_hint)).setTextColor(getResources().getColor(R.color.grey_600));
        }
    }

    /**
     * Sets the scanner to QR codes only (barcode decoding off), with beep and shake enabled and
     * without full-screen scanning. It is started with request code 114515, which onActivityResult
     * checks for.
     */
    private void startQRCodeScanner(){
        Intent scanIntent = new Intent(TVConnectActivity.this, CaptureActivity.class);
        ZxingConfig config = new ZxingConfig();
        config.setPlayBeep(true);
        config.setShake(true);
        config.setDecodeBarCode(false);
        config.setFullScreenScan(false);
        scanIntent.putExtra("zxingConfig",config);
        startActivityForResult(scanIntent, 114515);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results from other requests, cancelled scans and null data are ignored.
        if (requestCode == 114515 && resultCode == Activity.RESULT_OK && intent!=null){
            String scanResult = intent.getStringExtra("codedContent");
            if (scanResult.contains("[bgmTV_connectHost]")) {
                String ipInfo = "null";
                if(!scanResult.contains("null")) {
                    // 19 is the length of the "[bgmTV_connectHost]" marker
                    String ipResult = scanResult.substring(scanResult.indexOf("[bgmTV_connectHost]") + 19);
                    // If the local IP cannot be read, ipInfo keeps the literal "null", and that
                    // string is what replaces the placeholder.
                    try{ipInfo = NetworkUtils.getLocalIPAddress();}catch (SocketException e){}
                    TVBoxIPAddress = ipResult;
                    String shell = shellCommand.replace("[bgmTV_IPINFO]", ipInfo);
                    ((Button) findViewById(R.id.scan_qrcode)).setEnabled(false);
                    ((Button) findViewById(R.id.scan_qrcode)).setText("连接中...");
                    Toast.makeText(TVConnectActivity.this, "正在连接中", Toast.LENGTH_SHORT).show();
                    // The button was disabled just above so a second scan cannot start while this
                    // attempt is pending. The send runs on its own thread, and success can only be
                    // learned through the handler.
                    launchClient(ipResult, shell);
                    handlerTimer = new Handler();
                    Runnable refreshTask = new Runnable() {
                        @Override
                        public void run() {
                            if (!((Button) findViewById(R.id.scan_qrcode)).getText().toString().equals("连接成功")) {
                                Toast.makeText(TVConnectActivity.this, "连接失败，请确认电视端应用处在运行状态", Toast.LENGTH_LONG).show();
                                ((Button) findViewById(R.id.scan_qrcode)).setText("扫描二维码");
                            } else {
                                ((Button) findViewById(R.id.scan_qrcode)).setText("扫描二维码");
                            }
                            ((Button) findViewById(R.id.scan_qrcode)).setEnabled(true);
                        }
                    };
                    // After 3000 ms the button is re-enabled in both branches. The failure toast
                    // appears only if the handler has not set the success text by then, so a reply
                    // that arrives later than three seconds is still reported as a failure.
                    handlerTimer.postDelayed(refreshTask, 3000);
                }else{
                    Toast.makeText(TVConnectActivity.this, "获取电视IP失败，请确保电视盒子正常连接局域网", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(TVConnectActivity.this, "二维码格式错误", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * An IOException from starting the listener is only printed, so the screen still opens but can
     * receive no reply.
     */
    private void launchServer(){
        try {
            new ConServerTasker(handler).start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The send runs off the main thread because Android forbids network I/O there; 42536 is the
     * port connected to on the TV. Errors are only printed, which leaves the three-second check to
     * report the failure.
     */
    private void launchClient(String ipaddress, String action){
        new Thread(new Runnable() {
            @Override
            public void run() {
                int port = 42536;
                try {
                    new ConClientTasker(ipaddress, port).sendMsg(action);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
