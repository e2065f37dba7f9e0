/*
 * Reads a text file from the app's assets into one string, using the default charset.
 */
package com.aldelin.sgcp.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AssetReader{

	public String readAssetFile(Context context, String fileName){
      StringBuilder sb = new StringBuilder();
		BufferedReader br = null;
		try {
			AssetManager assetManager = context.getAssets();

			br = new BufferedReader(new InputStreamReader(
					assetManager.open(fileName)));
			String readLine = null;
			while ((readLine = br.readLine()) != null) {
				// Lines are joined without separators, so "a\nb" becomes "ab". On an IOException,
				// whatever was read so far, possibly nothing, is returned.
				sb.append(readLine);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}
}
