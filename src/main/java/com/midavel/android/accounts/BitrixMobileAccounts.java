/*
 * Keeps a list of account URLs in the app-private file accounts.txt as one line separated by
 * spaces. initialize creates the empty file, saveAccount appends a URL only if it is not already
 * listed, and update rewrites the whole file from a list. getArrayAccounts and read return the
 * stored content. Each write opens the file in private mode, which truncates it, so appending
 * reads the old content first. Because a space is the separator, stored entries are expected to
 * contain no spaces.
 */
package com.midavel.android.accounts;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

public class BitrixMobileAccounts
{
	static String fileName = "accounts.txt";
	/**
	 * Replaced on every parse, and callers of getArrayAccounts receive this same list object.
	 */
	static ArrayList<String> accountList = new ArrayList<String>();

	public static void initialize(Context context) {
		File file;
		file = new File(context.getFilesDir(), fileName);
		if(!file.exists())
		{
			try
			{
				file.createNewFile();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	public static String read(Context context) {
		return readFile(context);
	}

	public static void saveAccount(Context context, String accountURL) {
		String newString = accountURL;

		ArrayList<String> arr = getArrayAccounts(context);
		// The duplicate check is an exact, case-sensitive string match against the parsed entries.
		if (!arr.contains(newString) == true) {
			writeFile(context, newString);
		}
	}

	public static ArrayList<String> getArrayAccounts(Context context) {
		return convertStringToArray(readFile(context));
	}

	public static void update(Context context, ArrayList<String> accounts) {
		updateFile(context, convertArrayToString(accounts));
	}

	// Accounts are stored in a single line, separated by spaces
	private static void writeFile(Context context, String newString) {
		// The old content is read before the output is opened, because openFileOutput in private
		// mode truncates the file and the old entries would be lost. For example, stored "a.com"
		// plus "b.com" is written back as "a.com b.com".
		String response = readFile(context);
		FileOutputStream fos;
		try
		{
			fos = context.openFileOutput(fileName, context.MODE_PRIVATE);
			String aux="";
			if (response.equals("")) {
				aux = newString;
			}
			else {
				aux=response + " "+  newString;
			}
			fos.write(aux.getBytes());
			fos.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	private static String readFile(Context context) {
		BufferedReader in = null;
		StringBuilder builder = new StringBuilder();
		try
		{
			String line;
			in = new BufferedReader(
					new InputStreamReader(context.openFileInput(fileName)));
			// Lines are joined with no separator. A missing file raises FileNotFoundException,
			// which is caught below, so the result is then "".
			while ((line = in.readLine()) != null) {
				builder.append(line);
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (in != null) {
				try
				{
					in.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return builder.toString();
	}

	private static void updateFile(Context context, String newString) {
		FileOutputStream fos;
		try
		{
			fos = context.openFileOutput(fileName, context.MODE_PRIVATE);
			fos.write(newString.getBytes());
			fos.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	private static ArrayList<String> convertStringToArray(String str) {
		// A fresh, empty file gives an empty list (splitting "" would yield one empty element).
		String[] arr = str.isEmpty() ? new String[0] : str.split(" ");
		accountList = new ArrayList<String>(Arrays.asList(arr));
		return accountList;
	}

	private static String convertArrayToString(ArrayList<String> arr) {
		String str="";
		if (arr.size() == 0) {
			return str;
		}
		else if (arr.size() == 1) {
			str += arr.get(0);
		}
		else {
			// Joins the entries with single spaces, e.g. ["a","b","c"] becomes "a b c", matching
			// the split in convertStringToArray.
			str = arr.get(0);
			for (int i = 1; i < arr.size(); i++) {
				str+=" "+arr.get(i);
			}
		}
		return str;
	}
}
