/*
 * Hosts a native game inside a NativeActivity and gives it a soft-keyboard chat bar that native
 * code drives through showKeyboard, syncKeyboardText, hideKeyboard and restartApp. onCreate builds
 * a full-screen translucent Dialog whose white bottom bar holds an EditText proxy and a "Listo"
 * button, and showKeyboard fills the proxy, shows that dialog and asks the input method to attach.
 * Each edit sends the whole current text to native code, while the Enter key, the button or an
 * editor action each send an enter event and then close both keyboard and dialog. The
 * mSyncingImeText flag keeps text pushed in from native code from being echoed back as if the user
 * had typed it.
 */
package com.telvitro.client;

import android.app.Dialog;
import android.app.NativeActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The methods meant for native callers are public instance methods, and they may be called off the
 * UI thread, so each one posts its view work through runOnUiThread.
 */
public class MuNativeActivity extends NativeActivity {

    private static final String TAG = "TelviTro";

    // Declaración de métodos nativos para enviar eventos al juego
    private static native void nativeOnTextInput(String text);
    /**
     * The native methods bind to the library loaded in the static block; if that load failed,
     * calling one throws UnsatisfiedLinkError, which is why every call site catches Throwable
     * rather than Exception.
     */
    private static native void nativeOnDeleteText(int length);
    private static native void nativeOnEnterPressed();

    // Referencia al EditText de entrada y el Dialog
    private EditText mImeProxy;
    private Dialog mChatDialog;
    /**
     * True only while setImeProxyText is writing into the proxy, so afterTextChanged can tell a
     * programmatic write from user typing and skip it.
     */
    private boolean mSyncingImeText = false;

    static {
        Log.i(TAG, "=== MuNativeActivity static initializer ===");
        // Runs once when the class is initialized, before onCreate. A load failure is only logged,
        // so the activity still starts and the failure shows up later when a native method is
        // called.
        try {
            Log.i(TAG, "Loading native library 'telvitro'...");
            System.loadLibrary("telvitro");
            Log.i(TAG, "Native library loaded successfully!");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to load native library: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "Exception loading native library: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "=== MuNativeActivity.onCreate() ===");
        try {
            // The whole body sits in one try block, so a failure partway through can leave
            // mImeProxy or mChatDialog null; showKeyboard, hideKeyboard and setImeProxyText check
            // for null before using them.
            super.onCreate(savedInstanceState);
            
            // Flag para mantener la pantalla encendida siempre
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            
            // CRITICAL: Configurar stream de audio de VOLUMEN DE MEDIA
            // STREAM_MUSIC = Volumen multimedia (para música, SFX, videos)
            // Esto asegura que el botón físico de volumen controle estos sonidos correctamente
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // --- INTERFAZ DE CHAT PUNTO A PUNTO ---
            // 1. Contenedor principal (Barra del chat a la altura del teclado)
            LinearLayout chatContainer = new LinearLayout(this);
            chatContainer.setOrientation(LinearLayout.HORIZONTAL);
            chatContainer.setBackgroundColor(Color.WHITE);
            chatContainer.setGravity(Gravity.CENTER_VERTICAL);
            // These padding values are raw pixels, not dp, so the bar looks thinner on dense
            // screens.
            chatContainer.setPadding(20, 20, 20, 20);
            // Evitar que clicks en la barra blanca lleguen al fondo y cierren el diálogo
            chatContainer.setClickable(true);

            // 2. Cuadro de texto (Input para saber qué se escribe)
            mImeProxy = new EditText(this) {
                // Returning true marks the view as a text editor, so the input method service
                // agrees to connect to it.
                @Override
                public boolean onCheckIsTextEditor() {
                    return true;
                }

                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event) {
                    // Handles Enter delivered as a key event, for example from a hardware
                    // keyboard. It returns true so the single-line EditText never processes the
                    // key itself.
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        try {
                            nativeOnEnterPressed();
                        } catch (Throwable e) {
                            // Silent error
                        }
                        hideKeyboard();
                        return true;
                    }
                    return super.onKeyDown(keyCode, event);
                }

                @Override
                public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                    // Interceptar BACK solo en el ACTION_UP
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        // hideKeyboard also dismisses the chat dialog, so Back closes the whole
                        // bar and not just the keyboard.
                        hideKeyboard();
                        // Retornar true indica que ya manejamos el BACK y evita que cierre la app
                        return true;
                    }
                    return super.onKeyPreIme(keyCode, event);
                }

                @Override
                public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
                    // imeOptions is overwritten after super has filled outAttrs, so this value
                    // replaces whatever super set. DONE gives the keyboard a done key, and
                    // NO_EXTRACT_UI stops the full-screen landscape editor from covering the game.
                    InputConnection ic = super.onCreateInputConnection(outAttrs);
                    outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE | 
                                          EditorInfo.IME_FLAG_NO_EXTRACT_UI;
                    return ic;
                }
            };
            mImeProxy.setTextColor(Color.BLACK);
            mImeProxy.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            mImeProxy.setBackgroundColor(Color.TRANSPARENT); 
            mImeProxy.setSingleLine(true);
            mImeProxy.setHint("Escribe un mensaje...");
            mImeProxy.setHintTextColor(Color.GRAY);
            
            // Dar peso para que ocupe el espacio principal y empuje el botón al final
            LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1.0f
            );
            // Margins are in pixels as well. The zero width with weight 1.0 in editParams lets the
            // field take all the space the button leaves free.
            editParams.setMargins(10, 0, 10, 0);
            mImeProxy.setLayoutParams(editParams);

            // 3. Botón "Listo"
            Button btnSend = new Button(this);
            btnSend.setText("Listo");
            btnSend.setTextColor(Color.BLACK);
            btnSend.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            btnSend.setPadding(40, 15, 40, 15);
            btnSend.setAllCaps(false);
            
            GradientDrawable btnDrawable = new GradientDrawable();
            btnDrawable.setColor(Color.parseColor("#E0E0E0")); // Gris claro de fondo
            btnDrawable.setCornerRadius(50f); // Botón un poco ovalado
            btnSend.setBackground(btnDrawable);

            // Follows the same path as the Enter key: send the native enter event, then
            // hideKeyboard, which hides the input method and dismisses the dialog.
            btnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Simulamos presionar el botón Enter nativamente
                    try {
                        nativeOnEnterPressed();
                    } catch (Throwable e) {
                        // Silent error
                    }
                    hideKeyboard();
                }
            });

            mImeProxy.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // Sends the full text after every change, not the difference. Typing "h" then
                    // "i" sends "h" and then "hi", and a deletion sends the shortened string.
                    if (mSyncingImeText || s == null) {
                        return;
                    }
                    try {
                        nativeOnTextInput(s.toString());
                    } catch (Throwable e) {
                        // Silent error
                    }
                }
            });

            mImeProxy.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // DONE, NEXT and GO all count as Enter. Returning false for any other action
                    // leaves it to the default editor handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE || 
                        actionId == EditorInfo.IME_ACTION_NEXT || 
                        actionId == EditorInfo.IME_ACTION_GO) {
                        try {
                            nativeOnEnterPressed();
                        } catch (Throwable e) {
                            // Silent error
                        }
                        // Esto simulará el Enter y cerrará el teclado
                        hideKeyboard();
                        return true;
                    }
                    return false;
                }
            });

            chatContainer.addView(mImeProxy);
            chatContainer.addView(btnSend);

            // Contenedor raíz transparente a pantalla completa; un clic fuera de la barra cierra el diálogo
            FrameLayout wrapper = new FrameLayout(this);
            FrameLayout.LayoutParams chatParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // The bar spans the width and wraps its height at the bottom; together with
            // SOFT_INPUT_ADJUST_RESIZE the window shrinks above the keyboard, so the bar rests
            // right on top of it.
            chatParams.gravity = Gravity.BOTTOM;
            wrapper.addView(chatContainer, chatParams);

            // Only taps on the transparent area reach this listener, because the clickable
            // chatContainer consumes taps on the bar.
            wrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clic fuera cancela nuestro dialog
                    if (mChatDialog != null) {
                        // cancel, unlike dismiss, fires the OnCancelListener below, which hides
                        // the keyboard.
                        mChatDialog.cancel();
                    }
                }
            });

            // 4. Construir el Diálogo
            mChatDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            ViewGroup.LayoutParams dialogParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            // The wrapper fills the dialog so that taps anywhere outside the bar land on it.
            mChatDialog.setContentView(wrapper, dialogParams);
            Window window = mChatDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                // ALWAYS_VISIBLE asks for the keyboard whenever the dialog window takes focus, and
                // ADJUST_RESIZE makes the window shrink to the space left above the keyboard.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            
            // Covers cancels that do not pass through hideKeyboard, such as a tap outside the bar
            // or Back on the dialog. dismiss inside hideKeyboard does not call this listener, so
            // the two cannot loop.
            mChatDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    hideKeyboard();
                }
            });

            Log.i(TAG, "Custom Chat Overlay UI created");

        } catch (Exception e) {
            Log.e(TAG, "Exception in onCreate: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "=== MuNativeActivity.onStart() ===");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "=== MuNativeActivity.onResume() ===");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "=== MuNativeActivity.onPause() ===");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "=== MuNativeActivity.onStop() ===");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "=== MuNativeActivity.onDestroy() ===");
        // La barra es una ventana propia: se cierra aquí para que no sobreviva a la actividad
        if (mChatDialog != null) {
            mChatDialog.dismiss();
        }
        super.onDestroy();
    }

    // ===========================================
    // Métodos llamados desde C++ vía JNI
    // ===========================================

    public void showKeyboard(final String currentText) {
        // Can be called from a native thread; the actual view work is posted to the UI thread.
        Log.i(TAG, "showKeyboard() called with text: " + currentText);
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null && mImeProxy != null) {
                            // The text is set before the dialog shows so that native code's
                            // current text appears at once without being sent back. The proxy can
                            // only take focus once its dialog window is showing, so requestFocus
                            // comes after show and showSoftInput comes last.
                            setImeProxyText(currentText);

                            // The isShowing check makes repeated calls only refresh the text and
                            // focus instead of showing the dialog again.
                            if (mChatDialog != null && !mChatDialog.isShowing()) {
                                mChatDialog.show();
                            }

                            mImeProxy.requestFocus();

                            // Apunta el teclado directamente al cuadro de texto de la barra inferior blanca
                            imm.showSoftInput(mImeProxy, InputMethodManager.SHOW_IMPLICIT);
                            Log.i(TAG, "Keyboard show requested via IME proxy");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception in showKeyboard runOnUiThread: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Exception in showKeyboard: " + e.getMessage());
        }
    }

    public void syncKeyboardText(final String text) {
        // Replaces the proxy text with native code's version without sending it back, for example
        // after native code changes the string itself.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setImeProxyText(text);
            }
        });
    }

    private void setImeProxyText(String text) {
        if (mImeProxy == null) {
            return;
        }

        // A null string from native code clears the field instead of failing.
        String safeText = text != null ? text : "";
        // Evita bucles de sincronización entre el estado nativo, el proxy de IME y afterTextChanged.
        mSyncingImeText = true;
        try {
            mImeProxy.setText(safeText);
            // Puts the cursor after the last character; for "abc" the selection becomes 3, so
            // further typing appends.
            mImeProxy.setSelection(mImeProxy.getText().length());
        } finally {
            // The flag is reset in finally so that an exception in setText cannot leave it stuck
            // at true, which would make afterTextChanged drop all later typing.
            mSyncingImeText = false;
        }
    }

    public void hideKeyboard() {
        Log.i(TAG, "hideKeyboard() called");
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null && mImeProxy != null) {
                            // Uses the proxy's window token, which belongs to the dialog window,
                            // so the keyboard is hidden before that window is dismissed.
                            imm.hideSoftInputFromWindow(mImeProxy.getWindowToken(), 0);
                            // Cierra nuestro popup
                            if (mChatDialog != null && mChatDialog.isShowing()) {
                                mChatDialog.dismiss();
                            }
                            Log.i(TAG, "Keyboard hidden");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception in hideKeyboard runOnUiThread: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Exception in hideKeyboard: " + e.getMessage());
        }
    }

    public void restartApp() {
        Log.i(TAG, "restartApp() called from native");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Builds a fresh launch of this package. CLEAR_TASK with NEW_TASK starts it in
                    // a new, empty task.
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    if (launchIntent != null) {
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(launchIntent);
                    }
                    // Ends the process right after queueing the launch so that native state starts
                    // over. It runs even when no launch intent exists, and in that case the app
                    // simply closes.
                    System.exit(0);
                } catch (Exception e) {
                    Log.e(TAG, "Exception in restartApp: " + e.getMessage());
                }
            }
        });
    }
}
