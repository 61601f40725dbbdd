/*
 * Wraps one private SharedPreferences file holding the app language, a Persian flag and numbered
 * lesson, teacher, year and address strings. Each setter writes through the single editor made in
 * the constructor and commits straight away.
 */
package ir.valvitra.lib.activities;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingManager {

    Context context;
    SharedPreferences shp;
    SharedPreferences.Editor editor;

    public SettingManager(Context context) {//constructor

        this.context = context;
        shp = context.getSharedPreferences("eShia",Context.MODE_PRIVATE);
        editor = shp.edit();
    }

    public void setSetting(String lesson,String teacher,String year,String address,String number){//setting details

        // Keys are the field name followed by number. For example, number "3" writes lesson3,
        // teacher3, year3 and address3 in one commit.
        editor.putString("lesson"+number,lesson);
        editor.putString("teacher"+number,teacher);
        editor.putString("year"+number,year);
        editor.putString("address"+number,address);

        editor.commit();
    }

    public void setLang(String lang){
        editor.putString("lang",lang);
        editor.commit();
    }

    public void setPersianState(int state){//state =1 Persian ,state = 0 Arabic
        editor.putInt("persian",state);
        editor.commit();
    }

    public int getPersianState(){
        // Returns 0 when the flag has never been saved.
        return shp.getInt("persian",0);
    }

    public String getLangState(){
        // Returns an empty string when no language has been stored yet.
        return shp.getString("lang","");
    }


    public String getLesson(String number){
        // This getter and the three below return "-" for any number with no saved value.
        return shp.getString("lesson"+number,"-");
    }

    public String getTeacher(String number){
        return shp.getString("teacher"+number,"-");
    }

    public String getYear(String number){
        return shp.getString("year"+number,"-");
    }

    public String getAddress(String number){
        return shp.getString("address"+number,"-");
    }

}
