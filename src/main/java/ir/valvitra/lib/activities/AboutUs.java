/*
 * Shows an about screen whose texts and site image are chosen once in onCreate from PersianCheck's
 * shared language: Persian for "fa", Arabic for any other value. Four click listeners open outside
 * targets. The site title and site image open a web page through ACTION_VIEW, and the comment
 * title and messenger icon open a WhatsApp group invite that only the WhatsApp package may handle.
 * Each listener picks its link by the same captured language. When no app can take the intent, it
 * logs the failure and shows a large red toast built by makeToast.
 */
package ir.valvitra.lib.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import ir.valvitra.lib.R;

public class AboutUs extends Activity{

    ScrollView aboutUsPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_us);
        this.getLayoutInflater();
        aboutUsPage = findViewById(R.id.about_us_page);

        final TextView textDescription = findViewById(R.id.about_us_text);
        TextView titleAddress = findViewById(R.id.title_address);
        TextView address = findViewById(R.id.address);
        TextView titlePhone = findViewById(R.id.title_phone);
        TextView phone = findViewById(R.id.phone);
        ImageView btnLinkSite = findViewById(R.id.site);
        TextView titleLinkSite = findViewById(R.id.title_link_site);
        TextView titleLink = findViewById(R.id.title_link_whatsApp);
        ImageView btnWhatsApp = findViewById(R.id.whatsApp_icon);

        // The language is read once here and captured by all four listeners. A change made through
        // PersianCheck while this screen stays open only shows up after the activity is created
        // again.
        String lang = PersianCheck.getLangApp();

        // Only the exact code "fa" selects the Persian resources. "ar", an empty string or any
        // other value falls to the Arabic set, which also swaps the site button's image.
        if (lang.equals("fa")) {
            textDescription.setText(R.string.text_about_us);
            titlePhone.setText(R.string.title_phone);
            phone.setText(R.string.phone);
            address.setText(R.string.address);
            titleAddress.setText(R.string.title_address);
            titleLink.setText(R.string.title_page_comment);
            titleLinkSite.setText(R.string.title_link_site);
            btnLinkSite.setImageDrawable(getResources().getDrawable(R.drawable.programguide));
        }else{
            textDescription.setText(R.string.text_about_us_ar);
            titlePhone.setText(R.string.title_phone_ar);
            phone.setText(R.string.phone_ar);
            address.setText(R.string.address_ar);
            titleAddress.setText(R.string.title_address_ar);
            titleLink.setText(R.string.title_page_comment_ar);
            titleLinkSite.setText(R.string.title_link_site_ar);
            btnLinkSite.setImageDrawable(getResources().getDrawable(R.drawable.programguide_ar));
        }

        // The site title and the site image below behave identically. A change to the link or the
        // error handling must be made in both listeners to keep them in step.
        titleLinkSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lang.equals("fa")) {
                    try {
                        // The Persian branch opens the Persian product page, and the else branch
                        // opens the Arabic one.
                        Uri uri = Uri.parse("http://www.library-app.example/Product/android/");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.i("w", "error link site");
                        // Inside the fa branch this test is always true, so the Persian error text
                        // is used. In the else branch's copy lang is not "fa", so the Arabic text
                        // is chosen.
                        if (lang.equals("fa"))
                            makeToast(R.string.error_link_site).show();
                        else
                            makeToast(R.string.error_link_site_ar).show();
                    }
                }else{
                    try {
                        Uri uri = Uri.parse("http://www.library-app.example/Ar/Product/android");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.i("w", "error link site");
                        if (lang.equals("fa"))
                            makeToast(R.string.error_link_site).show();
                        else
                            makeToast(R.string.error_link_site_ar).show();
                    }
                }
            }
        });

        // Same behaviour as the site title listener above, attached to the site image button.
        btnLinkSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lang.equals("fa")) {
                    try {
                        Uri uri = Uri.parse("http://www.library-app.example/Product/android/");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.i("w", "error link site");
                        if (lang.equals("fa"))
                            makeToast(R.string.error_link_site).show();
                        else
                            makeToast(R.string.error_link_site_ar).show();
                    }
                }else{
                    try {
                        Uri uri = Uri.parse("http://www.library-app.example/Ar/Product/android");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.i("w", "error link site");
                        if (lang.equals("fa"))
                            makeToast(R.string.error_link_site).show();
                        else
                            makeToast(R.string.error_link_site_ar).show();
                    }
                }
            }
        });

        // The comment title and the WhatsApp icon share this behaviour. Each opens a WhatsApp
        // group invite specific to the current language.
        titleLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lang.equals("fa")) {
                    try {
                        Intent sendIntent =new Intent(Intent.ACTION_VIEW);
                        String url = "https://chat.whatsapp.com/INVITE_CODE_FA";
                        sendIntent.setData(Uri.parse(url));
                        // Binding the intent to the WhatsApp package leaves no browser fallback.
                        // Without WhatsApp installed, startActivity throws, and the catch shows
                        // error_valid_input_app instead of the site error text.
                        sendIntent.setPackage("com.whatsapp");
                        startActivity(sendIntent);
                    } catch (Exception e) {
                        Log.i("w", "error whats app");
                        if (lang.equals("fa"))
                            makeToast(R.string.error_valid_input_app).show();
                        else
                            makeToast(R.string.error_valid_input_app_ar).show();
                    }
                }else{
                    try {
                        Intent sendIntent =new Intent(Intent.ACTION_VIEW);
                        String url = "https://chat.whatsapp.com/INVITE_CODE_AR";
                        sendIntent.setData(Uri.parse(url));
                        sendIntent.setPackage("com.whatsapp");
                        startActivity(sendIntent);
                    } catch (Exception e) {
                        Log.i("w", "error whats app");
                        if (lang.equals("fa"))
                            makeToast(R.string.error_valid_input_app).show();
                        else
                            makeToast(R.string.error_valid_input_app_ar).show();
                    }
                }
            }
        });

        // Same as the comment title listener, attached to the WhatsApp icon image.
        btnWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lang.equals("fa")) {
                    try {
                        Intent sendIntent =new Intent(Intent.ACTION_VIEW);
                        String url = "https://chat.whatsapp.com/INVITE_CODE_FA";
                        sendIntent.setData(Uri.parse(url));
                        sendIntent.setPackage("com.whatsapp");
                        startActivity(sendIntent);
                    } catch (Exception e) {
                        Log.i("w", "error whats app");
                        if (lang.equals("fa"))
                            makeToast(R.string.error_valid_input_app).show();
                        else
                            makeToast(R.string.error_valid_input_app_ar).show();
                    }
                }else{
                    try {
                        Intent sendIntent =new Intent(Intent.ACTION_VIEW);
                        String url = "https://chat.whatsapp.com/INVITE_CODE_AR";
                        sendIntent.setData(Uri.parse(url));
                        sendIntent.setPackage("com.whatsapp");
                        startActivity(sendIntent);
                    } catch (Exception e) {
                        Log.i("w", "error whats app");
                        if (lang.equals("fa"))
                            makeToast(R.string.error_valid_input_app).show();
                        else
                            makeToast(R.string.error_valid_input_app_ar).show();
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //Toast builder
    private Toast makeToast(int stringId) {
        // Builds a toast around a custom TextView instead of using makeText. The text is 30 sp and
        // opaque red, argb(255, 255, 0, 0), with a short duration. The toast is returned without
        // being shown, so each caller chains show() on the result.
        TextView tv = new TextView(this);
        tv.setText(stringId);
        tv.setTextSize(30);
        tv.setTextColor(Color.argb(255, 255, 0, 0));

        Toast t = new Toast(this);
        t.setView(tv);
        t.setDuration(Toast.LENGTH_SHORT);
        return t;
    }

}
