/*
 * Scores text against a list of weighted keywords and decides whether it passes a threshold level.
 * A filter is built from a UTF-8 keyword file through the create overloads, from Bulder, or as a
 * disabled default; the Context overload always returns a disabled filter. Scanning with
 * parase(Reader), which the File and InputStream overloads also reach, adds up line by line each
 * keyword's weight times its count, stores the total in sum and marks the filter as scanned.
 * isAccess reads that stored state, so it reflects a scan only after parase(Reader) has run.
 */
package com.melvavel.common.contentfilter;

import android.content.Context;

import com.melvavel.common.CustomLog;
import com.melvavel.common.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * 关键字分析器
 */
public class KeyWorldsFilter {
	private static final String 	TAG		= null;
	
	
	private int 					level;				//准入级别(0是禁用)
	/**
	 * Total from the last parase(Reader) run; parase(String) leaves it untouched.
	 */
	private int 					sum;				
	private boolean 				parased;			//已分析
	/**
	 * True only when level is positive and the keyword list is non-empty; it is fixed at
	 * construction, and parase(String) returns 0 whenever it is false.
	 */
	private boolean					needParase;
	private List<Entry<String, Integer>> 	keyworlds;	//关键字列表
	
	/**
	 * 构造函数
	 * @param keyworlds
	 */
	private KeyWorldsFilter(int level, List<Entry<String, Integer>> keyworlds){
		this.level = level;
		this.keyworlds = keyworlds;
		if(level > 0 && keyworlds != null && keyworlds.size() != 0){
			needParase = true;
		}else{
			needParase = false;
		}
		parased = false;		
	}
	
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////    static function     ////////////////////////
	///////////////////////////////////////////////////////////////////////////
	/**
	 * 创建分析器<br/>
	 * <p>文件格式如下,例子:<br/>
	 * !level=6<br/>
	 * 美女 1<br>
	 * 夜店 3<br>
	 * </p>
	 * 		
	 * @param fileName 文件路径
	 * @return
	 * @throws IOException 
	 */
	public static KeyWorldsFilter create(String fileName) throws IOException{
		return create(new File(fileName));
	}
	public static KeyWorldsFilter create(File file) throws IOException{
		FileInputStream is = new FileInputStream(file);
		try{
			return create(is);
		}finally{
			is.close();
		}
	}
	public static KeyWorldsFilter create(InputStream is) throws IOException{
		
		return create(new InputStreamReader(is,Charset.forName("UTF-8")));
	}
	/**
	 * The first line must start with "!level=". Each later line is a word and a weight split on a
	 * single space. Blank lines, lines starting with "#" and lines without a word or a weight are
	 * skipped.
	 */
	public static KeyWorldsFilter create(Reader in) throws IOException{
		BufferedReader reader = new BufferedReader(in);
		List<Entry<String, Integer>> keyworlds = new ArrayList<Entry<String,Integer>>();
		String s = reader.readLine();
		if(s == null || !s.startsWith("!level=")){
			throw new RuntimeException("文件不正确");
		}
		// For "!level=6" this yields 6; a non-numeric value throws NumberFormatException.
		int level = Integer.parseInt(s.substring(7)); //"!level="的长度是7
		while(true){
			s = reader.readLine();
			if(s == null){
				break;
			}
			if("".equals(s) || s.startsWith("#")){
				continue;
			}
			// A line such as "美女 1" splits into ["美女","1"]; the second token must parse as an
			// integer or NumberFormatException escapes, and a doubled space leaves an empty second
			// token that fails the same way.
			String[] keyworld = s.split(" ");
			if(keyworld.length > 1 && !"".equals(keyworld[0])){
				keyworlds.add(new Entry<String, Integer>(keyworld[0], Integer.valueOf(keyworld[1])));
			}
		}
		reader.close();
		return new KeyWorldsFilter(level, keyworlds);
	}
	
	public static KeyWorldsFilter create(final Context context){
		// Stays at level 0 with no keywords, so whatever the file handling below does, the
		// returned filter never blocks anything.
		KeyWorldsFilter filter = new KeyWorldsFilter(0, null);
		
		try{
			File file = new File(context.getFilesDir(),"keyworldFilter.dat");
			File outFile = new File(context.getCacheDir(),"keyworld.txt");
			
			// A saved keyword file in app storage is copied when present, otherwise the bundled
			// asset is; either way the copy goes to a cache file that is deleted right after.
			boolean exists = file.exists();
			if(exists){
				//已经有旧的数据
				InputStream in = new MyInputStream(file);
				FileUtils.copy(in, outFile);
				
			}else{
				//没有旧的数据
				FileUtils.copy(context.getAssets().open("keyworldFilter.dat"), new MyOutputStream(outFile));
				
				
			}
			if(outFile.exists()){
				outFile.delete();
			}
			if(!exists){
				new Thread(new Runnable() {
					@Override
					public void run() {
					}
				}).start();
			}
		}catch(IOException e){
			// Copy failures are only logged; the disabled filter is still returned.
			CustomLog.e(TAG, e.getMessage());
			e.printStackTrace();
		}
		return filter;
	}
	
	/**
	 * 创建默认的分析器(什么也不做)
	 * @return
	 */
	public static KeyWorldsFilter createDafault(){
		return new KeyWorldsFilter(0, null);
	}
	
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////    private function    ////////////////////////
	///////////////////////////////////////////////////////////////////////////
	/**
	 * 分析key在string中被引用的次数
	 * @param string
	 * @param index
	 * @param key
	 * @return
	 */
	public int parase(String string,int index,String key){
		// Counts non-overlapping occurrences of key from index on by recursing past each match:
		// "aaaa" with key "aa" matches at 0 and at 2, then searching from 4 finds nothing, giving
		// 2.
		if(string == null || index > string.length() || key == null){
			return 0;
		}
		int xindex = string.indexOf(key,index);
		if(xindex >= 0){
			return (1 + parase(string, xindex+key.length(),key));
		}
		else{
			return 0;
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////    getter     /////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	public int getLevel(){
		return level;
	}
	public int getSum(){
		return sum;
	}
	
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////  other   //////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	/**
	 * 判断是否准入
	 * @return
	 */
	public boolean isAccess(){
		// Passes when no scan has been done yet, or when the stored sum stays below level: with
		// level 6 a sum of 5 passes and a sum of 6 does not.
		return (!parased || sum < level);
	}
	
	/**
	 * 分析数据
	 * @param string
	 * @return 关键字个数
	 */
	public int parase(String string){
		// Each keyword adds its weight times its count: with 美女 weighted 1 and 夜店 weighted 3, a
		// string holding 美女 twice and 夜店 once scores 2*1 + 1*3 = 5.
		if(string == null || !needParase){
			return 0;
		}
		int sum = 0;
		for(int i=0,size=keyworlds.size();i<size;i++){
			Entry<String, Integer> entry = keyworlds.get(i);
			String key = entry.getKey();
			int val = entry.getValue();
			sum += (val * parase(string,0,key));
		}
		return sum;
	}
	/**
	 * 
	 * @param file 待扫描源
	 * @return 关键字数量
	 */
	public int parase(File file) throws IOException{
		FileInputStream is = new FileInputStream(file);
		try{
			return parase(is);
		}finally{
			is.close();
		}
	}
	public int parase(InputStream is) throws IOException{
		// Decodes with the platform default charset, unlike create, which reads keyword files as
		// UTF-8.
		return parase(new InputStreamReader(is));
	}
	public int parase(Reader in) throws IOException{
		String s;
		// Resets the stored total so each scan starts from zero; because lines are scored one at a
		// time, a keyword split across a line break is not counted.
		sum = 0;
		BufferedReader reader = new BufferedReader(in);
		while(true){
			s = reader.readLine();
			if(s == null){
				break;
			}
			sum += parase(s);
			
		}
		parased = true;
		return sum;
	}
	
	/**
	 * Prints the level, every keyword with its weight, and the sum of the weights; it needs a
	 * non-null keyword list, which the file and builder paths supply.
	 */
	public void test(){
		System.out.println("level = " + level);
		Entry<String, Integer> entry;
		int sum = 0;
		int size = keyworlds.size();
		for(int i=0;i<size;i++){
			entry = keyworlds.get(i);
			System.out.println("key=" + entry.getKey() + ",value=" + String.valueOf(entry.getValue()));
			sum += entry.getValue();
		}
		System.out.println("sum = " + sum);
	}
	
	///////////////////////////////////////////////////////////////////////////
	//////////////////////////////////inner Class//////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	public static class Bulder{
		private int 					level = 0;
		private List<Entry<String, Integer>> 	keyworlds;
		
		
		public Bulder() {
			level = 0;
			keyworlds = new ArrayList<KeyWorldsFilter.Entry<String,Integer>>();
		}
		
		public Bulder setLevel(int level){
			this.level = level;
			return this;
		}
		public Bulder addKeyworld(String keyworld,int weight){
			// Null or empty keywords and non-positive weights are dropped without notice.
			if(keyworld == null || weight <= 0 || "".equals(keyworld)){
				return this;
			}
			keyworlds.add(new Entry<String, Integer>(keyworld, weight));
			return this;
		}
		public KeyWorldsFilter build(){
			// Passes its own list, so keywords added after build also land in the built filter's
			// list, though needParase was already fixed when the filter was constructed.
			return new KeyWorldsFilter(level, keyworlds);
		}
		
		/**
		 * 构建实例
		 * @return
		 */
		public static Bulder newInstance(){
			return new Bulder();
		}
		
	}
	
	/**
	 * Mutable pair holding one keyword and its weight.
	 */
	public static class Entry<Key,Val>{
		private Key key;
		private Val value;
		
		Entry(Key key,Val value){
			this.key = key;
			this.value = value;
		}
		public Key getKey() {
			return key;
		}
		public void setKey(Key key) {
			this.key = key;
		}
		public Val getValue() {
			return value;
		}
		public void setValue(Val value) {
			this.value = value;
		}
		
	}

}
