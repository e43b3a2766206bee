/*
 * Exposes one SQLite database file in the landlord directory to a script host through calls named
 * by string. invokeMethod reads the method name from p_param[2] and its arguments from index 3
 * onward, then dispatches to the private helpers. It turns each result into a string:
 * "true"/"false", a number, "null", "void" or JSON-like text. The helpers share one open database,
 * one result cursor with its column count and position state, and the lastError message. A query
 * must therefore run before moveNext, the getters or the fetch calls read from it. SQL with
 * several statements is split on unquoted semicolons and run in one transaction.
 */
package cn.fensadex.database;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;

import cn.fensadex.download.Paths;
import cn.fensadex.landlord.AndroidApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SqliteDbi implements ViewPlugin {
	/**
	 * Returned as -1 by execute, insert, replace, update, delete and getInt to mark failure, so
	 * callers must check lastError to tell it from a real -1 value.
	 */
	private final  int     failValue   = -1;
	private final  int     zeroValue   =  0;
	private final  int     oneValue    =  1;
	private        SQLiteDatabase database;
	private        Cursor         cursor     = null;   //结果集游标
	/**
	 * It is -1 before any query and after close, and 0 while a query is being run or after it
	 * fails; each getter compares the requested index against it, so those states reject every
	 * non-negative column index.
	 */
	private        int            columnCount= -1;     //查询或执行后的字段数量
	/**
	 * It is -1 right after query (not yet positioned), 1 when the cursor sits on a row, and 0 when
	 * there is no current row; the getters move to the first row only in the -1 state.
	 */
	private        int            cursorState= 0;      //结果集游标的前进状态
	/**
	 * invokeMethod clears it before every call except "lastError", so it only describes the most
	 * recent call.
	 */
	private        String         lastError  = null;
	private        String         dbName     = null;


	/**
	 * If the file does not exist yet, it copies the same-named asset into Paths.landlordDir before
	 * opening, so the first run starts from the bundled database; copy failures are ignored and
	 * openOrCreateDatabase then makes an empty file.
	 */
	public SqliteDbi(Context context, String dbName){
		database = null;
		File dbFile = new File(Paths.landlordDir, dbName);
		if (!dbFile.isFile()){   //若数据库文件不存在
			//从assets中复制初始数据库文件
			try{
				InputStream stream = context.getAssets().open(dbName);
				OutputStream output = new FileOutputStream(dbFile);
				byte[] buffer = new byte[8*1024];
				int count;
				while ((count = stream.read(buffer)) > 0) {
					output.write(buffer, 0, count);
				}
				output.close();
				stream.close();
			}catch (Exception e){}
		}
		// The name given here is not stored in this.dbName, so the "dbname" call reports "null"
		// until open succeeds.
		database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
	}


	/**
	 * Runs one SQL text and returns a number whose meaning depends on the path: the piece count
	 * for a multi-statement script, 0 for statements whose second letter is R, the new row id when
	 * hasId is set, and otherwise the changed-row count (or 1 on old platforms); -1 means failure.
	 */
	@SuppressLint("DefaultLocale")
	@TargetApi(11)
	private int execute(String sql, boolean hasId){ //通用sql执行函数
		int retValue = failValue;
		if (database == null){ lastError = "database not opened"; }
		else{
			ArrayList al = splitStatements(sql);
			int count = al.size();
			// Several statements run inside one transaction; the first failure stops the loop and
			// endTransaction without setTransactionSuccessful rolls back every earlier statement.
			if (count > 1){
				boolean isOk = true;
				database.beginTransaction();
				Iterator iterator = al.iterator();
				while (iterator.hasNext()){
					sql = ((String) iterator.next()).trim();
					if (sql.length() < 1){ continue; }
					try{
						database.execSQL(sql);
					}catch (Exception e){
						isOk = false;
						lastError = e.getMessage();
						break;
					}
				}
				if (isOk){database.setTransactionSuccessful();}  //提交事务结果
				database.endTransaction();
				// The count includes blank pieces that were skipped, e.g. "A; ;B" splits into
				// three pieces and returns 3 although two statements ran.
				return isOk ? count : failValue;
			}

			SQLiteStatement st = null;
			try{
				st = database.compileStatement(sql);
				// It reads the untrimmed text, so "DROP", "CREATE" and "TRUNCATE" all give 'R',
				// but a leading space shifts the letter checked; SQL shorter than two characters
				// throws here and is reported through lastError.
				char ch1 = sql.charAt(1);    //DROP/CREATE/TRUNCATE等语句的第二个字母为R
				if (ch1 == 'R' || ch1 == 'r'){
					st.execute();  //DROP/TRUNCATE/CREATE也使用该方法
					retValue = 0;
				}else if (hasId){      //INSERT时返回其ID
					// executeInsert returns a long row id, and the cast keeps only its low 32
					// bits.
					retValue = (int)st.executeInsert();
				}else if (Build.VERSION.SDK_INT > 10){
					// The API level is checked because executeUpdateDelete exists only from API
					// 11; below that the changed count is unknown and 1 is returned.
					retValue = st.executeUpdateDelete(); //update/delete返回更改记录数
				}else{
					st.execute();
					retValue = 1;
				}
			}catch (Exception e){
				lastError = e.getMessage();
			}finally{
				if (st != null){ st.close(); }
			}
		}
		return retValue;
	}


	/**
	 * Renders one column of the current row as literal text for the JSON-like row strings: NULL
	 * and out-of-range columns become null, integers become plain digits, floats get four
	 * decimals, and everything else is passed through AndroidApp.toJsLiteral.
	 */
	@SuppressLint("NewApi")
	private String getColumnValue(int column){
		String retValue;
		if (columnCount <= column){
			retValue = "null";
		}else if (Build.VERSION.SDK_INT > 10){
			switch (cursor.getType(column)){
				case Cursor.FIELD_TYPE_NULL:
					retValue = "null";
					break;
				case Cursor.FIELD_TYPE_INTEGER:
					retValue = "" + cursor.getLong(column);
					break;
				case Cursor.FIELD_TYPE_FLOAT:
					// Locale.US keeps the decimal point a dot on any device locale, e.g. 2.5
					// becomes "2.5000".
					retValue = String.format(Locale.US, "%.4f", cursor.getDouble(column));
					break;
				default:
					retValue = AndroidApp.toJsLiteral(cursor.getString(column));
			}
		}else{
			retValue = cursor.getString(column);
			retValue = AndroidApp.toJsLiteral(retValue);
		}
		return retValue;
	}


	/**
	 * The caller must pass p_param[1] as null; it doubles as an output slot where a branch writes
	 * the usage text for a wrong argument count or an unknown name.
	 */
	@Override
	public String invokeMethod(int Id, String[] p_param, ElementHost host){
		String retValue = null;
		String m = p_param[2];
		if (m.equals("lastError")){
			retValue = lastError == null ? "" : lastError;
		}else{
			// Clearing here makes lastError reflect only this call, which is how a caller tells a
			// real -1 or "null" result from a failure.
			lastError = null;
			// Arguments start at index 3, so for "query" p_param[3] is the SQL, p_param[4] the
			// limit and p_param[5] the offset.
			int paramCount = p_param.length - 3;

			if (m.equals("open")){
				if (paramCount == 1){
					retValue = open(p_param[3]) + "";
				}else{
					p_param[1] = "open(dbname)";
					retValue = "void";
				}
			}else if (m.equals("exists")){
				if (paramCount == 1){
					retValue = exists(p_param[3]) + "";
				}else{
					p_param[1] = "exists(dbname)";
					retValue = "void";
				}
			}else if (m.equals("dbname")){
				retValue = this.dbName == null ? "null" : this.dbName;
			}else if (m.equals("query")){
				if (paramCount == 1 || paramCount == 2 || paramCount == 3){
					// Integer.parseInt is not guarded here, so a non-numeric limit or offset
					// throws out of invokeMethod.
					int max = paramCount > 1 ? Integer.parseInt(p_param[4]) : 0;
					int offset = paramCount > 2 ? Integer.parseInt(p_param[5]) : 0;
					retValue = query(p_param[3], max, offset) + "";
				}else{
					p_param[1] = "query(sql, limit=0, offset=0)";
					retValue = "void";
				}
			}else if (m.equals("getval")){
				if (paramCount == 1){
					retValue = queryString(p_param[3]);
					if (retValue == null){ retValue = "null" ; }
				}else{
					p_param[1] = "getval(sql)";
					retValue = "void";
				}
			}else if (m.equals("moveNext")){
				retValue = moveNext() + "";
			}else if (m.equals("getInt")){
				int column = paramCount > 0 ? Integer.parseInt(p_param[3]) : 0;
				retValue = getInt(column) + "";
			}else if (m.equals("getDouble")){
				int column = paramCount > 0 ? Integer.parseInt(p_param[3]) : 0;
				double floatValue = getDouble(column);
				retValue = String.format(Locale.US, "%.4f", floatValue);
			}else if (m.equals("getString")){
				int column = paramCount > 0 ? Integer.parseInt(p_param[3]) : 0;
				retValue = getString(column);
				if (retValue == null){ retValue = "null" ; }
			}else if (m.equals("getName")){
				int column = paramCount > 0 ? Integer.parseInt(p_param[3]) : 0;
				retValue = getColumnName(column);
				if (retValue == null){ retValue = "null" ; }
			}else if (m.equals("getNames")){
				retValue = this.getColumnNames();
				if (retValue == null){ retValue = "null" ; }
			}else if (m.equals("getRow")){
				retValue = getRow();
				if (retValue == null){ retValue = "null" ; }
			}else if (m.equals("fetchRow")){
				retValue = fetchRow();
				if (retValue == null){ retValue = "null" ; }
			}else if (m.equals("fetchAll")){
				retValue = fetchAll();
				if (retValue == null){ retValue = "null" ; }
			}else if (m.equals("fields")){
				retValue = getColumnCount() + "";
			}else if (m.equals("execute")){
				if (paramCount == 1 || paramCount == 2){
					// The row id is returned only when a second argument is present and
					// AndroidApp.isFalsy rejects it; with a single argument the changed-row count
					// is returned.
					boolean hasId = (paramCount == 2 && !AndroidApp.isFalsy(p_param[4]));
					retValue = execute(p_param[3], hasId) + "";
				}else{
					p_param[1] = "execute(sql, withId=false)";
					retValue = "void";
				}
			}else if (m.equals("insert")){  //插入新记录
				if (paramCount == 2){
					Map map = AndroidApp.parseQuery(p_param[4]);
					retValue = insert(p_param[3], map) + "";
				}else{
					p_param[1] = "insert(table, value)";
					retValue = "void";
				}
			}else if (m.equals("replace")){  //插入或更新记录
				if (paramCount == 2){
					Map map = AndroidApp.parseQuery(p_param[4]);
					retValue = replace(p_param[3], map) + "";
				}else{
					p_param[1] = "replace(table, value)";
					retValue = "void";
				}
			}else if (m.equals("update")){  //更新记录
				if (paramCount == 2 || paramCount == 3){
					Map map = AndroidApp.parseQuery(p_param[4]);
					if (paramCount == 3){
						Map where = AndroidApp.parseQuery(p_param[5]);
						retValue = update(p_param[3], map, where) + "";
					}else{
						retValue = update(p_param[3], map, null) + "";
					}
				}else{
					p_param[1] = "update(table, value, where=null)";
					retValue = "void";
				}
			}else if (m.equals("delete")){  //删除记录
				if (paramCount == 1 || paramCount == 2){
					if (paramCount == 2){
						Map map = AndroidApp.parseQuery(p_param[4]);
						retValue = delete(p_param[3], map) + "";
					}else{
						retValue = delete(p_param[3], null) + "";
					}
				}else{
					p_param[1] = "delete(table, where=null)";
					retValue = "void";
				}
			}else if (m.equals("begin")){  //开始事务
				retValue = begin() ? "true" : "false";
			}else if (m.equals("commit")){ //提交事务
				retValue = commit() ? "true" : "false";
			}else if (m.equals("rollback")){ //回滚事务
				retValue = rollback() ? "true" : "false";
			}else{
				retValue = "void";
				p_param[1] = m + " not found";
			}

			// A non-null slot means a usage problem was found, and it becomes lastError, e.g.
			// "Usage: dbi.query(sql, limit=0, offset=0)".
			if (p_param[1] != null){
				retValue = retValue == null ? "false" : retValue;
				lastError = "Usage: dbi." + p_param[1];
			}

		}
		return retValue;
	}


	/**
	 * 打开指定名称的数据库(文件名=指定的name加后缀".db",数据文件不存在时返回false)
	 *
	 * @param dbName:(String)要打开的数据文件名称
	 * @return 返回是否成功
	 */
	public boolean open(String dbName){
		// The name is given without its suffix: "shop" opens Paths.landlordDir/shop.db, and
		// calling again with the same name returns true without reopening.
		boolean retValue = true;
		if (dbName == null || dbName.length() < 1){ retValue = false; }
		else if (!dbName.equals(this.dbName)){          //已打开同一个数据文件时不重新打开
			File dbFile = new File(Paths.landlordDir, dbName + ".db");
			// The file must already exist and resolve inside the landlord directory, so a name
			// such as "../other" returns false without touching the current database.
			if (!dbFile.isFile() || !isInLandlordDir(dbFile)){
				retValue = false;
			}else{
				// The current cursor and database are closed before the new open is tried, so if
				// that open throws, no database stays open and later calls report "database not
				// opened".
				this.close();
				try{
					this.database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
					this.dbName = dbName;
				}catch (Exception e){
					retValue = false;
				}
			}
		}
		return retValue;
	}


	/**
	 * 关闭数据库
	 */
	public void close(){
		if (this.cursor != null){
			cursor.close();
			cursor = null;
			// Resetting the count makes every getter and fetch call fail with an error instead of
			// reading a closed cursor.
			columnCount = -1;
		}
		if (this.database != null){
			database.close();
			database = null;
		}
	}


	/**
	 * 检查指定名称的数据库是否存在
	 *
	 * @param dbName:(String)要检查的数据库名(必须不含有后缀)
	 * @return 返回查找结果(boolean = true/false)
	 */
	public boolean exists(String dbName){
		if (dbName == null || dbName.length() < 1){ return false; }
		else{
			// It applies the same suffix and directory check as open, but without opening the
			// file.
			File dbFile = new File(Paths.landlordDir, dbName + ".db");
			return dbFile.isFile() && isInLandlordDir(dbFile);
		}
	}


	/**
	 * The base path gets a trailing separator so that a sibling directory sharing the prefix, such
	 * as landlord2 next to landlord, does not count as inside.
	 */
	private boolean isInLandlordDir(File file){
		try{
			String base = new File(Paths.landlordDir, ".").getCanonicalPath();
			if (!base.endsWith(File.separator)){ base = base + File.separator; }
			return file.getCanonicalPath().startsWith(base);
		}catch (IOException e){
			return false;
		}
	}


	/**
	 * 在一个事务中执行一个sql脚本(多条语句以分号分隔)
	 *
	 * @param sql:(String)要执行的脚本
	 * @return 返回是否成功(错误信息存放在lastError中)
	 */
	public boolean executeScript(String sql){
		// Unlike execute, it uses one transaction even for a single statement and returns true at
		// once for a script with no pieces.
		boolean retValue = true;
		ArrayList al = splitStatements(sql);
		int count = al.size();
		if (count < 1){ return retValue; }
		String subSql;
		retValue = true;
		// The statements share one transaction; the first exception stops the loop, leaves the
		// message in lastError and rolls everything back.
		database.beginTransaction();
		Iterator iterator = al.iterator();
		while (iterator.hasNext()){
			subSql = ((String) iterator.next()).trim();
			if (subSql.length() < 1){ continue; }
			try{
				database.execSQL(subSql);
			}catch (Exception e){
				retValue = false;
				lastError = e.getMessage();
				break;
			}
		}
		if (retValue){ database.setTransactionSuccessful(); }  //提交事务结果
		database.endTransaction();
		return retValue;
	}


	/**
	 * 执行查询并关联一个结果集
	 *
	 * @param sql:(string)sql脚本
	 * @param max:    (number)分页大小
	 * @param offset: (number)分页偏移
	 * @return 返回是否有字段
	 * @property cursor:(Cursor)查询结果集的数据库游标
	 * @property columnCount:(number)查询后的字段数量
	 */
	private boolean query(String sql, int max, int offset){
		boolean retValue = false;
		if (database == null){ lastError = "database not opened"; }
		else{
			try{
				// Only one result set is kept, so a new query discards the rows of the previous
				// one.
				if (cursor != null){ cursor.close(); cursor = null; }
			}catch (Exception e){}
			try{
				columnCount = 0;
				// The paging clauses are appended to the caller's SQL, e.g. "SELECT * FROM t" with
				// max 10 and offset 20 becomes "SELECT * FROM t LIMIT 10 OFFSET 20"; zero or
				// negative values add nothing.
				if (max > 0 || offset > 0){
					int size = sql.length() + 30;
					StringBuilder sbr = new StringBuilder(size);
					sbr.append(sql);
					if (max > 0){ sbr.append(" LIMIT ").append(max); }
					if (offset > 0){ sbr.append(" OFFSET ").append(offset); }
					cursor = database.rawQuery(sbr.toString(), null);
				}else{
					cursor = database.rawQuery(sql, null);
				}
				columnCount = cursor.getColumnCount();
				// The cursor is left before its first row; getInt, getString, getRow and the
				// others move to the first row lazily, while moveNext and fetchRow step onto it.
				cursorState = -1;     //下一次读取结果集应先执行跳转记录
				// The result is true when the statement yields columns, even if it returns no
				// rows.
				if (columnCount > 0){ retValue = true; }
			}catch (Exception e){
				lastError = e.getMessage();
			}
		}
		return retValue;
	}


	/**
	 * Opens a transaction that stays open across later calls until commit or rollback ends it;
	 * cursorState is set to 0, so the getters report "resultset empty" until moveNext or fetchRow
	 * positions the cursor again.
	 */
	private boolean begin(){
		boolean retValue = true;
		if (database == null){ retValue = false; lastError = "database not opened"; }
		else{
			try{
				cursorState = 0;
				database.beginTransaction();
			}catch (Exception e){
				retValue = false;
				lastError = e.getMessage();
			}
		}
		return retValue;
	}


	/**
	 * It marks the open transaction successful and ends it; without an earlier begin, the database
	 * call throws and the message goes to lastError.
	 */
	private boolean commit(){
		boolean retValue = true;
		if (database == null){ retValue = false; lastError = "database not opened"; }
		else{
			try{
				cursorState = 0;
				database.setTransactionSuccessful(); //提交事务结果
				database.endTransaction();
			}catch (Exception e){
				retValue = false;
				lastError = e.getMessage();
			}
		}
		return retValue;
	}


	private boolean rollback(){
		boolean retValue = true;
		if (database == null){ retValue = false; lastError = "database not opened"; }
		else{
			try{
				cursorState = 0;
				// Ending without setTransactionSuccessful discards every change made since begin.
				database.endTransaction();
			}catch (Exception e){
				retValue = false;
				lastError = e.getMessage();
			}
		}
		return retValue;
	}


	/**
	 * 获取当前打开的数据库对象
	 */
	public SQLiteDatabase getDatabase(){
		// It returns null after close or after a failed open.
		return database;
	}


	/**
	 * 从指定表中添加新记录
	 *
	 * @param tableName
	 * @param value
	 * @return 返回新记录的行ID
	 * 若失败则返回-1
	 */
	private int insert(String tableName, Map value){
		int retValue = failValue;
		if (tableName == null || tableName.length() < 1 || value == null || value.size() < 1){
			lastError = "dbi.insert param error";
		}else if (database == null){ lastError = "database not opened"; }
		else{
			String key;
			// Every map value is cast to String, so all columns are written as text values and
			// SQLite column affinity decides the stored type.
			ContentValues cv = new ContentValues();
			Set<String> keys = value.keySet();
			for (Object value1 : keys){
				key = (String) value1;
				cv.put(key, (String)value.get(key));
			}
			// SQLiteDatabase.insert returns -1 on a failed insert instead of throwing, which
			// matches failValue.
			retValue = (int)database.insert(tableName, null, cv);
		}
		return retValue;
	}


	/**
	 * 向数据表中添加或替换记录(约束冲突时替换原记录)
	 *
	 * @param tableName
	 * @param value
	 * @return 返回ID值
	 */
	private int replace(String tableName, Map value){
		int retValue = failValue;
		if (tableName == null || tableName.length() < 1 || value == null || value.size() < 1){
			lastError = "dbi.replace param error";
		}else if (database == null){ lastError = "database not opened"; }
		else{
			String key;
			ContentValues cv = new ContentValues();
			Set<String> keys = value.keySet();
			for (Object value1 : keys){
				key = (String) value1;
				cv.put(key, (String)value.get(key));
			}
			// On a constraint conflict the old row is removed and the new one inserted, and the
			// returned row id belongs to the new row.
			retValue = (int)database.replace(tableName, null, cv);
		}
		return retValue;
	}


	/**
	 * 开始从指定表中删除记录或删除所有记录
	 *
	 * @param tableName
	 * @param where(map)
	 * @return 返回删除的行数, 若失败则返回-1
	 */
	private int delete(String tableName, Map where){
		int retValue = failValue;
		if (tableName == null || tableName.length() < 1){ lastError = "dbi.delete param error"; }
		else if (database == null){ lastError = "database not opened"; }
		else if (where != null && where.size() >= 1){
			String key;
			StringBuilder sbr = new StringBuilder(32);
			String[] whereArgs = new String[where.size()];
			Set<String> keys = where.keySet();
			int i = 0;
			for (Object value : keys){
				key = (String) value;
				if (i > 0){ sbr.append(" AND "); }
				sbr.append(key).append(" = ?");
				whereArgs[i] = (String) where.get(key);
				i++;
			}
			retValue = database.delete(tableName, sbr.toString(), whereArgs);
		}else{
			// A null or empty condition map deletes every row of the table.
			retValue = database.delete(tableName, null, null);
		}
		return retValue;
	}


	/**
	 * 通过更新的名称/值对，修改满足条件记录的指定值，条件为null表示满足所有记录
	 *
	 * @param tableName
	 * @param value     :需要更新内容(map)
	 * @param where     :需要满足的条件(map)
	 * @return 返回更新记录数
	 * 若失败则返回-1
	 */
	private int update(String tableName, Map value, Map where){
		int retValue = failValue;
		if (tableName == null || tableName.length() < 1 || value == null || value.size() < 1){
			lastError = "dbi.update param error";
		}else if (database == null){ lastError = "database not opened"; }
		else{
			String key;
			ContentValues cv = new ContentValues();
			Set<String> keys = value.keySet();
			for (Object value1 : keys){
				key = (String) value1;
				cv.put(key, (String)value.get(key));
			}
			// The condition is built like delete's, and a null or empty map updates every row.
			if (where != null && where.size() >= 1){     //生成更新条件
				StringBuilder sbr = new StringBuilder(32);
				String[] whereArgs = new String[where.size()];
				keys = where.keySet();
				int i = 0;
				for (Object value1 : keys){
					key = (String) value1;
					if (i > 0){ sbr.append(" AND "); }
					sbr.append(key).append(" = ?");
					whereArgs[i] = (String) where.get(key);
					i++;
				}
				retValue = database.update(tableName, cv, sbr.toString(), whereArgs);
			}else{
				retValue = database.update(tableName, cv, null, null);
			}
		}
		return retValue;
	}


	/**
	 * 获取查询语句中第columnIndex个字段的名称
	 */
	private String getColumnName(int columnIndex){
		String retValue = null;
		// Only the upper bound is checked; a negative index goes straight to the cursor.
		if (columnCount <= columnIndex){ lastError = "column out of index"; }
		else{ retValue = cursor.getColumnName(columnIndex); }
		return retValue;
	}


	/**
	 * 获取查询语句中字段数量
	 */
	private int getColumnCount(){
		return columnCount;
	}


	/**
	 * 获取查询语句结果集中第columnIndex个字段当前的整型值
	 */
	private int getInt(int columnIndex){
		int retValue = failValue;
		if (columnCount <= columnIndex){
			lastError = "column out of index";
		}else{
			// The first read after query moves to the first row; an empty result sets state 0 and
			// then yields -1 with "resultset empty".
			if (cursorState == -1){ cursorState = cursor.moveToFirst() ? oneValue : zeroValue; }
			if (cursorState == zeroValue){ lastError = "resultset empty";
			}else{ retValue = cursor.getInt(columnIndex); }
		}
		return retValue;
	}


	/**
	 * 获取查询语句结果集中第columnIndex个字段当前的浮点数值
	 */
	private double getDouble(int columnIndex){
		// -1 doubles as the error value here, so a stored -1.0 can only be told apart through
		// lastError.
		double retValue = -1;
		if (columnCount <= columnIndex){
			lastError = "column out of index";
		}else{
			if (cursorState == -1){ cursorState = cursor.moveToFirst() ? oneValue : zeroValue; }
			if (cursorState == zeroValue){ lastError = "resultset empty";
			}else{ retValue = cursor.getDouble(columnIndex); }
		}
		return retValue;
	}


	/**
	 * 获取查询语句中第columnIndex个字段当前的字符串值
	 */
	private String getString(int columnIndex){
		String retValue = null;
		if (columnCount <= columnIndex){ lastError = "column out of index"; }
		else{
			// A SQL NULL column gives null here, which invokeMethod turns into the string "null",
			// the same as an error.
			if (cursorState == -1){ cursorState = cursor.moveToFirst() ? oneValue : zeroValue; }
			if (cursorState == zeroValue){ lastError = "resultset empty";
			}else{ retValue = cursor.getString(columnIndex); }
		}
		return retValue;
	}


	/**
	 * 获取查询语句中各字段的名称串(该串格式为["col1","col2",...])
	 */
	private String getColumnNames(){
		String retValue = null;
		if (columnCount < 1){ lastError = "cursor not opened"; }
		else{
			// It builds a JSON-style array from the cursor's names, e.g. ["id","name"].
			StringBuilder sbr = new StringBuilder(128);
			sbr.append('[');
			for (int i = 0; i < columnCount; i++){
				if (i != 0){ sbr.append(','); }
				sbr.append('"').append(cursor.getColumnName(i)).append('"');
			}
			sbr.append(']');
			retValue = sbr.toString();
		}
		return retValue;
	}


	/**
	 * 获取当前记录各字段的值(json对象串)，未跳转时先跳到第一条记录
	 * 若没有记录则返回null
	 */
	private String getRow(){
		// It reads the current row without advancing, so repeated calls return the same row until
		// moveNext or fetchRow moves the cursor.
		String retValue = null;
		if (columnCount < 1){ lastError = "resultset empty"; }
		else{
			// After a fresh query this jumps to the first row, so a later fetchRow returns the
			// second row, not the first.
			if (cursorState == -1){ cursorState = cursor.moveToFirst() ? oneValue : zeroValue; }
			// An empty result gives null without setting lastError.
			if (cursorState == zeroValue){ return retValue; }
			StringBuilder sbr = new StringBuilder(120);
			sbr.append('{');
			try{
				for (int i = 0; i < columnCount; i++){
					if (i != 0){ sbr.append(','); }
					sbr.append('"').append(cursor.getColumnName(i)).append("\":");
					sbr.append(getColumnValue(i));
				}
			}catch (Exception e){
				lastError = e.getMessage();
			}
			sbr.append('}');
			retValue = sbr.toString();
		}
		return retValue;
	}


	/**
	 * 获取查询语句中下一条记录的各字段的值(json对象串)
	 * 若没有记录则返回null
	 */
	private String fetchRow(){
		String retValue = null;
		if (columnCount < 1){ lastError = "resultset empty"; }
		else{
			try{
				// Each call advances first, so right after query the first call returns the first
				// row; past the end it gives null.
				cursorState = cursor.moveToNext() ? oneValue : zeroValue;
				if (cursorState == zeroValue){ return retValue; }
			}catch (Exception e){
				lastError = e.getMessage();
				return retValue;
			}
			StringBuilder sbr = new StringBuilder(120);
			sbr.append('{');
			try{
				for (int i = 0; i < columnCount; i++){
					if (i != 0){ sbr.append(','); }
					sbr.append('"').append(cursor.getColumnName(i)).append("\":");
					sbr.append(getColumnValue(i));
				}
			}catch (Exception e){
				lastError = e.getMessage();
			}
			sbr.append('}');
			retValue = sbr.toString();
		}
		return retValue;
	}


	/**
	 * 获取查询语句结果集中尚未获取的所有记录, 每条记录由json格式组成为数组
	 * 若没有打开的结果集则返回null
	 */
	private String fetchAll(){
		int i;
		String retValue;
		if (columnCount < 1){ retValue = null; lastError = "resultset empty"; }
		else{
			// The names are read once before the loop instead of once per row.
			String[] colNames = new String[columnCount];
			for (i = 0; i < columnCount; i++){
				colNames[i] = cursor.getColumnName(i);
			}
			StringBuilder sbr = new StringBuilder();
			sbr.append('[');
			boolean isFirstLine = true;
			try{
				// Rows start after the current position, so rows already read by getRow, fetchRow
				// or moveNext are left out; no remaining rows give "[]".
				while (cursor.moveToNext()){             //将指针指向下一行
					if (isFirstLine){ isFirstLine = false; }
					else{ sbr.append(','); }
					sbr.append('{');
					for (i = 0; i < columnCount; i++){
						if (i != 0){ sbr.append(','); }
						sbr.append('"').append(colNames[i]).append("\":");
						String tempStr = getColumnValue(i);
						sbr.append(tempStr);
					}
					sbr.append('}');
				}
				// After the loop the cursor is past the last row, so the getters report "resultset
				// empty".
				cursorState = 0;
			}catch (Exception e){
				lastError = e.getMessage();
			}
			sbr.append(']');
			retValue = sbr.toString();
		}
		return retValue;
	}


	/**
	 * 将指针指向下一行
	 * 若没有记录则返回false
	 */
	private boolean moveNext(){
		boolean retValue = false;
		if (columnCount < 1){ lastError = "cursor not opened"; }
		else{
			try{
				// Exceptions are swallowed here, leaving the result false and lastError unset.
				retValue = cursor.moveToNext();
				cursorState = retValue ? oneValue : zeroValue;
			}catch (Exception e){}
		}
		return retValue;
	}


	/**
	 * 查询并返回sql结果中第一项记录的第一列的值
	 * 若失败则返回null
	 */
	private String queryString(String sql){
		String retValue = null;
		if (database == null){ lastError = "database not opened"; }
		else{
			SQLiteStatement st = null;
			try{
				st = database.compileStatement(sql);
				if (st == null){ return retValue; }
				// It returns the first column of the first row; no rows makes it throw, which
				// leaves null and the message in lastError, while a SQL NULL value becomes the
				// string "null".
				retValue = st.simpleQueryForString();
				retValue = retValue == null?  "null" : retValue;
			}catch (Exception e){
				lastError = e.getMessage();
			}finally{
				if (st != null){ st.close(); }
			}
		}
		return retValue;
	}


	/**
	 * The pieces are returned untrimmed, and a trailing semicolon stays in the last one: "A;B;"
	 * gives "A" and "B;", and "A;" stays one piece.
	 */
	private ArrayList splitStatements(String sql){     //按分号分割多个sql语句(忽略单引号中的分号)
		char[] sqlArray = sql.toCharArray();
		ArrayList lineQueries = new ArrayList();

		boolean quoteFlag = false;
		int i;
		int saveStart = 0, saveEnd;

		// The loop stops one short of the end so that the doubled-quote check can read sqlArray[i
		// + 1]; the last character is added by the tail step below.
		for (i = 0; i < sqlArray.length - 1; i++){
			if (sqlArray[i] == ';'){     //若是分号
				if (quoteFlag != true){            //不是在单引号中的分号
					// A semicolon at index 0 does not split, so it stays at the front of the first
					// piece.
					if (i != 0){                    //不是第一个字符
						saveEnd = i;
						lineQueries.add(sql.substring(saveStart, saveEnd));
						saveStart = i + 1;
					}
				}
				continue;
			}
			if (sqlArray[i] != 39){ continue; }        //若不是单引号则后移,其中39为单引号的ASCII码的十进制
			if (!quoteFlag){
				quoteFlag = true;    //进入在引号中的标志
			}else{
				// Two quotes in a row inside a quoted string are an escaped quote, so both are
				// skipped and the string stays open, e.g. 'it''s;x' is not split.
				if (sqlArray[i + 1] == 39){ ++i;
				}else{ quoteFlag = false; }       //退出在引号中的标志
			}
		}  //for循环结束,得到以';'号分隔的各个子段

		// It adds the text after the last split, which holds the final character; an empty input
		// adds nothing and gives an empty list.
		if (i > saveStart){       //若最后还有语句
			lineQueries.add(sql.substring(saveStart));   //加入最后一句sql
		}
		return lineQueries;
	}


	/**
	 * Always returns 0 regardless of any id passed to invokeMethod.
	 */
	@Override
	public int getId(){
		return zeroValue;
	}


	@Override
	public String getMethods(){
		return null;
	}


	/**
	 * It gives the same message that the "lastError" call returns, but as null instead of "" when
	 * no error is set.
	 */
	@Override
	public String getError(){
		return lastError;
	}
}
