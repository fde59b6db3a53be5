/*
 * Dictates speech into an EditText. A SpeechRecognizer session writes its top result over the text
 * field's selection, while a ProgressBar shows listening, voice level and processing. The
 * constructor builds the recognizer, the listener and the recognition Intent. startListening
 * begins a session, first recreating the recognizer from the saved listener if stopListening or
 * destroyRecognizer released it. idle is set false by startListening and back to true by a handled
 * result, an error or stopListening.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;

public class SpeechInput 
{
	public SpeechRecognizer recognizer = null;
	public EditText textField;
	public Context context;
	public Intent recognizerIntent;
	public ProgressBar progressBar;
	public boolean idle = true;
	/**
	 * Kept so that a recognizer recreated in startListening gets the same callbacks.
	 */
	public RecognitionListener listener;
	public SpeechInput(Context c, ProgressBar pb, EditText tf)
	{
		try
		{
			idle = true;
			context = c;
			progressBar = pb;
			textField = tf;
			destroyRecognizer();
			recognizer = SpeechRecognizer.createSpeechRecognizer(context);
	              
	        Log.i("mm", "isRecognitionAvailable: "+SpeechRecognizer.isRecognitionAvailable(context));
	        recognizer.setRecognitionListener(listener = new RecognitionListener() 
	        {
				@Override
				public void onBeginningOfSpeech() 
				{
	                Log.i("mm", "onBeginningOfSpeech");
	                // Switches to a determinate bar of 0 to 10 so onRmsChanged can show the voice
	                // level.
	                progressBar.setIndeterminate(false);
	                progressBar.setMax(10);
				}
	
				@Override
				public void onBufferReceived(byte[] buffer) 
				{
					Log.i("mm","onBufferReceived: "+buffer);				
				}
	
				@Override
				public void onEndOfSpeech()
				{
					Log.i("mm","onEndOfSpeech");
	                // Goes back to indeterminate while the recognizer works out the result.
	                progressBar.setIndeterminate(true);
				}
	
				@Override
				public void onError(int error)
				{
					String errorMessage = errorMessage(error);
					FileLogger.log("FAILED "+errorMessage);
					Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
					progressBar.setVisibility(View.GONE);
					idle = true;
					
					
				}
	
				@Override
				public void onEvent(int eventType, Bundle params)
				{
					Log.i("mm","onEvent");
				}
	
				@Override
				public void onPartialResults(Bundle partialResults)
				{
					Log.i("mm","onPartialResults");
				}
	
				@Override
				public void onReadyForSpeech(Bundle params) 
				{
					Log.i("mm","onReadyForSpeech");
				}
	
				@Override
				public void onResults(Bundle results)
				{
					try
					{
						Log.i("mm","onResults");
						// Only the first of up to three candidates is used. An empty or missing
						// list throws here and is logged, which leaves the bar showing and idle
						// false.
						ArrayList<String> vals = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
	              		String newval = vals.get(0);
	              		
		              	// Ends the phrase with a full stop and a newline, then capitalises a
		              	// leading ASCII lowercase letter: "hello there" becomes "Hello there.\n".
		              	if(!newval.endsWith("."))
		              		newval += ".\n";
		              	else
		              		newval += "\n";
	
		              	char first = newval.charAt(0);    
		    			if(first >= 'a' && first <= 'z')
		    			{
		    				String upper = String.valueOf(first).toUpperCase();
		    				if(newval.length() > 1)
		    					newval = upper+newval.substring(1);
		    				else 
		    					newval = upper;
		    			}
	              		
		           		// With no selection, both ends report -1, which is clamped to 0, so the
		           		// text goes at the start. min and max handle a selection made backwards,
		           		// and any selected range is replaced.
		           		int start = Math.max(textField.getSelectionStart(), 0);
						int end = Math.max(textField.getSelectionEnd(), 0);
						Editable curValue = textField.getText();
						curValue.replace(Math.min(start, end), Math.max(start, end), newval, 0, newval.length());
						progressBar.setVisibility(View.GONE);
						idle = true;
	              		
					}
					catch(Exception ex)
					{
						FileLogger.logException(ex);
					}
				}
	
				@Override
				public void onRmsChanged(float rmsdB) 
				{
					Log.i("mm","onRmsChanged: "+rmsdB);
					// The level in dB is truncated to an int against the max of 10, so 6.8 gives
					// 6.
					progressBar.setProgress((int)rmsdB);
				}
	        	
	        });
	        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			// Asks for English free-form dictation with up to three results and no partial
			// results, so only onResults delivers text.
			recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,"en");
			recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
			recognizerIntent.putExtra("android.speech.extra.DICTATION_MODE", true);
			recognizerIntent.putExtra("android.speech.extra.PARTIAL_RESULTS", false);
		}
		catch(Exception ex)
		{
			FileLogger.logExceptionWithMessage("speechrecognition start", ex);
		}
	}
	
	public String errorMessage(int error)
	{
		// Any code not listed below, including unknown codes, keeps this default message.
		String errorMessage = "Didn't understand, please try again.";
		switch (error)
		{
    		case SpeechRecognizer.ERROR_AUDIO:
    			errorMessage = "Audio recording error";
    			break;
    		case SpeechRecognizer.ERROR_CLIENT:
    			errorMessage = "Client side error";
    			break;
    		case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
    			errorMessage = "Insufficient permissions";
    			break;
    		case SpeechRecognizer.ERROR_NETWORK:
    			errorMessage = "Network error";
    			break;
    		case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
    			errorMessage = "Network timeout";
    			break;
    		case SpeechRecognizer.ERROR_NO_MATCH:
    			errorMessage = "No match";
    			break;
    		case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
    			errorMessage = "RecognitionService busy";
    			break;
    		case SpeechRecognizer.ERROR_SERVER:
    			errorMessage = "Error from server";
    			break;
    		case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
    			errorMessage = "No speech input";
    			break;
    		default:
				break;
    	}
		return errorMessage;
	}
	
	/**
	 * Releases the recognizer and resets the bar only if a recognizer exists. Unlike
	 * stopListening, it leaves idle unchanged.
	 */
	public void destroyRecognizer()
	{
		try
		{
			if(recognizer != null)
			{
				recognizer.destroy();
				recognizer = null;
				progressBar.setVisibility(View.GONE);
				progressBar.setIndeterminate(false);
				Log.i("mm", "destroy");
			}
		}
		catch(Exception ex)
		{
			FileLogger.logExceptionWithMessage("speechrecognition destroy", ex);
		}
	}
	
	public void startListening()
	{
		try
		{
			idle = false;
			// a destroyed recogniser gives no results: make it again
			if(recognizer == null)
			{
				recognizer = SpeechRecognizer.createSpeechRecognizer(context);
				recognizer.setRecognitionListener(listener);
			}
			// The bar is shown only after startListening returns; if that call throws, idle stays
			// false.
			recognizer.startListening(recognizerIntent);
	 		progressBar.setVisibility(View.VISIBLE);
	 		progressBar.setIndeterminate(true);
		}
		catch(Exception ex)
		{
			FileLogger.logExceptionWithMessage("speechrecognition startListening", ex);
		}
	}
	
	public void stopListening()
	{
		try
		{
			// Destroying rather than stopping means this session delivers no result;
			// startListening builds a new recognizer next time.
			idle = true;
			progressBar.setIndeterminate(false);
	 		progressBar.setVisibility(View.GONE);
	 		if(recognizer != null)
	 		{
	 			recognizer.destroy();
	 			recognizer = null;
	 			Log.i("mm", "click destroy");
	 		}
		}
		catch(Exception ex)
		{
			FileLogger.logExceptionWithMessage("speechrecognition stopListening", ex);
		}
	}
}
