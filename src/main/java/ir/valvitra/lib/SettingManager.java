/*
 * Wraps the private SharedPreferences file "eShia". The constructor opens the file and one Editor
 * that all setters share. Each setter commits synchronously, and each getter returns a fixed
 * default when its key is absent.
 */
package ir.valvitra.lib;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingManager {
    Context context;
    public SettingManager(Context context)
    {
this.context=context;
shp=context.getSharedPreferences("eShia",Context.MODE_PRIVATE);
editor=shp.edit();
    }
    SharedPreferences shp;
    SharedPreferences.Editor editor;

    /**
     * Stores four strings under keys made of a prefix plus key. For example, key "7" gives
     * "lesson7", "teacher7", "year7" and "address7". The four getters read them back with "-" as
     * the default.
     */
    public void setSetting(String lesson,String teacher,String year,String address,String key) {

        editor.putString("lesson"+key, lesson);
        editor.putString("teacher"+key,teacher);
        editor.putString("year"+key,year);
        editor.putString("address"+key, address);

editor.commit();

        

    }

    public void setLang(String lang) {
        editor.putString("lang", lang);
        editor.commit();
    }

    public void setPersianState(int persianState) {
        editor.putInt("persian", persianState);
        editor.commit();
    }
    /**
     * Returns 0 when no state was ever saved.
     */
    public int  getPersianState(){
       return shp.getInt("persian", 0);
    }
    public String getLangState(){
        // Returns an empty string when no language was ever saved.
        return shp.getString("lang", "");
    }

    public String getLesson(String key) {
        return shp.getString("lesson"+key, "-");
    }

    public String getTeacher(String key) {
        return shp.getString("teacher"+key, "-");
    }

    public String getYear(String key) {
        return shp.getString("year"+key, "-");
    }

    public String getAddress(String key) {
        return shp.getString("address"+key, "-");
    }
}
