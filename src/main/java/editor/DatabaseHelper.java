/*
 * Opens the SQLite database savedBuffer at version 1 and defines two tables. editText holds one
 * row per saved editor buffer, with file, font, cursor and change-tracking fields. revert holds
 * rows of a position, a count and old text as bytes.
 */
package editor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
        super(context, "savedBuffer", null, 1);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table editText(id integer primary key autoincrement,fileName text,uriFileName text,isReadOnlyFile integer,isBigFile integer,codePage text,fontFamily text,fontSize integer,fontStyle integer,fontLetterSpacing integer,fontLineSpacing integer,startIndexFile integer,endIndexFile integer,endFile integer,cursorPosText integer,isTextChanged integer,changeCounter integer,changeCounterAll integer,posText text,newCountText text,editTextFile text,currentEditText integer,lastCountLines integer);");
        db.execSQL("create table revert(id integer primary key autoincrement,posText integer,newCountText integer,oldText blob);");
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading keeps no saved rows: both tables are dropped, then onCreate rebuilds them
        // empty.
        db.execSQL("drop table if exists editText");
        db.execSQL("drop table if exists revert");
        onCreate(db);
    }
}
