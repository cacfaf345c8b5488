/*
 * Talks to a separate plugin app by naming its package and classes directly. An invisible activity
 * records speech and returns the recognized text to the calling fragment's onActivityResult. A
 * service speaks a given text aloud. processActivityResult reads the returned intent, so the
 * recognizer should be started with REQUEST_CODE for its result to be picked up.
 */
package com.blogspot.dordenix.oknoty.yandex;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.blogspot.dordenix.oknoty.utils.PackageUtils;

public final class YaSpeech {
	public static final String YA_PLUGIN_PACKAGE_NAME = "com.blogspot.dordenix.oknoty.yandex";
	
	public static final String YA_RECOGNIZER_ACTIVITY_CLASS_NAME = YA_PLUGIN_PACKAGE_NAME+".ui.InvisibleVoiceInputActivity";
	public static final String YA_VOCALIZER_SERVICE_CLASS_NAME = YA_PLUGIN_PACKAGE_NAME+".service.VoiceSpeakService";
	
	public static final String EXTRA_RESULT = "ru.yandex.speechkit.gui.result";
	
	public static final int RESULT_ERROR = 2;
	public static final int RESULT_OK = 1;
	public static final int REQUEST_CODE = 3128;
	
	public static boolean isYaPluginInstalled(Context context){
		return PackageUtils.isPackageInstalled(YA_PLUGIN_PACKAGE_NAME, context);
	}
	
	public static void startYaRecognizer(Fragment fragment, int requestCode) {
        Intent intent = new Intent();
        intent.setPackage(YaSpeech.YA_PLUGIN_PACKAGE_NAME);
        intent.setClassName(YaSpeech.YA_PLUGIN_PACKAGE_NAME, YaSpeech.YA_RECOGNIZER_ACTIVITY_CLASS_NAME);
        // Lets the intent match components of a package that is in the stopped state, for example
        // one that has never been launched.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("onNoty", true);
        try {
            // If the plugin's activity is missing, the exception is swallowed and nothing happens,
            // so callers can check isYaPluginInstalled first.
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
        }
    }
	
	public static void sayByYandexVoice(String text, Context context){
        Intent intent = new Intent();
        intent.setPackage(YaSpeech.YA_PLUGIN_PACKAGE_NAME);
        intent.setClassName(YaSpeech.YA_PLUGIN_PACKAGE_NAME, YaSpeech.YA_VOCALIZER_SERVICE_CLASS_NAME);
        intent.putExtra("text", text);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.startService(intent);
	}
	
	public static String processActivityResult(int requestCode, int resultCode, Intent data, Context context){
		// Results carrying any other request code give null, even if startYaRecognizer was called
		// with a different code.
		if (requestCode==REQUEST_CODE){
			if (resultCode==RESULT_OK && data!=null){
				return data.getStringExtra(EXTRA_RESULT);
			}
			// On an error result, the plugin's "error" extra is shown as a short toast.
			// Cancellation, any other result code, or a null intent all fall through to return
			// null.
			if (resultCode==RESULT_ERROR && data!=null){
				Toast.makeText(context, data.getStringExtra("error"), Toast.LENGTH_SHORT).show();
			}
		}
		return null;
	}
}
