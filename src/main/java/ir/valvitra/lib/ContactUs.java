/*
 * Shows a contact screen whose title, buttons and address text get a Persian or Arabic font
 * according to the app language. It also handles taps for WhatsApp, mail, phone and fax. Each of
 * the four click methods takes a single View argument, which is the signature Android requires for
 * handlers named in a layout's onClick attribute. Each one builds an intent and hands it to
 * startActivity.
 */
package ir.valvitra.lib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * ContactUs (ارتباط با ما)
 */
public class ContactUs extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activitycontact_us);
        
        String lang = PersianCheck.getLangApp();
        int persianState = new SettingManager(this).getPersianState();
        
        setFontsForAllViews(lang, persianState);
    }
    
    private void setFontsForAllViews(String lang, int persianState) {
        // Both fonts are loaded up front. Each view below then just picks one by comparing lang
        // with "fa".
        Typeface persianFont = Typeface.createFromAsset(getAssets(), "font/eshiatrad.ttf");
        Typeface arabicFont = Typeface.createFromAsset(getAssets(), "font/tradbdo.ttf");
        
        TextView title = findViewById(R.id.title_contact);
        if (title != null) {
            if (lang.equals("fa")) title.setTypeface(persianFont);
            else title.setTypeface(arabicFont);
        }
        
        Button btnWhatsApp = findViewById(R.id.btn_whatsapp);
        if (btnWhatsApp != null) {
            if (lang.equals("fa")) btnWhatsApp.setTypeface(persianFont);
            else btnWhatsApp.setTypeface(arabicFont);
        }
        
        Button btnMail = findViewById(R.id.btn_mail);
        if (btnMail != null) {
            if (lang.equals("fa")) btnMail.setTypeface(persianFont);
            else btnMail.setTypeface(arabicFont);
        }
        
        Button btnCall = findViewById(R.id.btn_call);
        if (btnCall != null) {
            if (lang.equals("fa")) btnCall.setTypeface(persianFont);
            else btnCall.setTypeface(arabicFont);
        }
        
        Button btnFax = findViewById(R.id.btn_fax);
        if (btnFax != null) {
            if (lang.equals("fa")) btnFax.setTypeface(persianFont);
            else btnFax.setTypeface(arabicFont);
        }
        
        TextView addressText = findViewById(R.id.address_text);
        if (addressText != null) {
            if (lang.equals("fa")) {
                addressText.setTypeface(arabicFont);
                addressText.setTypeface(persianFont);
            } else {
                addressText.setTypeface(arabicFont);
            }
        }
    }

    public void onWhatsAppClick(View view) {
        // The language is read again at click time, so the invite link follows the current value,
        // not the one seen at creation.
        String lang = PersianCheck.getLangApp();
        String link = lang.equals("fa") ? 
                "https://chat.whatsapp.com/INVITE_CODE_FA" : 
                "https://chat.whatsapp.com/INVITE_CODE_AR";
        
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            // setPackage restricts the intent to the WhatsApp app. If that app is not installed,
            // startActivity throws ActivityNotFoundException, which is caught below and turned
            // into a Persian toast instead of a crash.
            intent.setPackage("com.whatsapp");
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "WhatsApp نصب نشده است", Toast.LENGTH_SHORT).show();
        }
    }

    public void onMailClick(View view) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:info@studio.example"));
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail. The chooser
        // title is Persian whatever the language.
        startActivity(Intent.createChooser(intent, "ارسال ایمیل"));
    }

    public void onCallClick(View view) {
        // ACTION_DIAL only opens the dialer with the number filled in. It places no call, so no
        // call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:02100000000"));
        startActivity(intent);
    }

    public void onFaxClick(View view) {
        // Works the same way as the call handler, but with the fax number.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:02100000001"));
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
