package tw.prisazo.ledlight.analyzer;

import android.app.Activity;
import android.os.Bundle;

// 文字辨識 (OCRmlkit) 的替身：ML Kit 文字辨識器不在此處可取得的套件庫中，
// 且 ledlight 沒有任何畫面呼叫 OCRmlkit。此 Activity 一啟動即結束，不回傳結果。
public class TextRecognitionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
