/*
 * Parses one ad out of the cached list text by its id and writes it back in the same
 * pipe-separated form. The constructor scans the lines for the first whose first column equals the
 * id and fills the fields from that line. toString produces a row the constructor can read again,
 * and strColumnName is the header line written before such rows.
 */
package com.torralin;

import java.util.HashMap;

// One ad of the config: a row "id|packetName|version|iconUrl|adUrl|lang:text;lang:text".
public class EngineCfg {
	static String strColumnName = "id|packetName|version|iconUrl|adUrl|detail\n";

	int id = 0;
	String packetName = "";
	String version = "";
	String iconUrl = "";
	String adUrl = "";
	HashMap<String, String> mapDetail = new HashMap<String, String>();

	EngineCfg(String text, int id){
		for(String line : text.split("\r?\n")){
			// A limit of -1 keeps trailing empty columns.
			String[] cols = line.split("\\|", -1);
			try{
				// Lines whose first column is not a number, such as the header, are skipped; if no
				// line matches, every field keeps its default and id stays 0.
				if(Integer.parseInt(cols[0].trim()) != id)
					continue;
			}catch(NumberFormatException e){
				continue;
			}
			this.id = id;
			packetName = column(cols, 1);
			version = column(cols, 2);
			iconUrl = column(cols, 3);
			adUrl = column(cols, 4);
			// Example: "fr:Jouez A;en:Play A" maps fr to "Jouez A" and en to "Play A"; a pair with
			// no colon, or starting with one, is dropped.
			for(String pair : column(cols, 5).split(";")){
				int pos = pair.indexOf(':');
				if(pos > 0)
					mapDetail.put(pair.substring(0, pos), pair.substring(pos + 1));
			}
			return;
		}
	}
	private static String column(String[] cols, int n){
		return n < cols.length ? cols[n].trim() : "";
	}
	@Override
	public String toString(){
		StringBuilder detail = new StringBuilder();
		// HashMap order is not fixed, so the pairs can come back in a different order than they
		// were read.
		for(String lang : mapDetail.keySet()){
			if(detail.length() > 0)
				detail.append(';');
			detail.append(lang).append(':').append(mapDetail.get(lang));
		}
		return id + "|" + packetName + "|" + version + "|" + iconUrl + "|" + adUrl + "|" + detail + "\n";
	}
}
