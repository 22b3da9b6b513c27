package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.error.AdapterException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads a CSV response (a report export or bulk batch results) into a {@link CsvResultTable}. The
 * first row names the columns, every later row is a row of the table. Values are separated by
 * commas and rows by a line break (LF or CR LF). A quoted value may hold commas, line breaks and
 * doubled quotes; an empty unquoted value is null. The rows end at the end of the stream or at the
 * first empty line (a report export's footer follows it).
 */
class CsvParser
{
	private final FaultTranslator faultTranslator;

	CsvParser(FaultTranslator faultTranslator)
	{
		this.faultTranslator = faultTranslator;
	}

	/**
	 * Reads the table. The caller has already read the quote that opens the first column name.
	 */
	final CsvResultTable parse(BufferedReader reader) throws IOException, AdapterException
	{
		ArrayList<String> values = new ArrayList<String>();
		int end = readRow(reader, values, true);
		CsvResultTable table = new CsvResultTable(values.toArray(new String[values.size()]),
				faultTranslator);

		while (end != -1)
		{
			values.clear();
			end = readRow(reader, values, false);
			if (values.size() == 1 && values.get(0) == null)
				break;
			table.addRow(values.toArray(new String[values.size()]));
		}

		table.fillDefaultWidths();
		return table;
	}

	/**
	 * Reads the values of one row, up to and including its line break. Returns -1 when the stream
	 * ended the row, else '\n'.
	 */
	private static int readRow(BufferedReader reader, ArrayList<String> values, boolean quoted)
			throws IOException
	{
		StringBuilder sb = new StringBuilder();
		int c;

		while (true)
		{
			sb.setLength(0);

			if (!quoted)
			{
				c = reader.read();
				quoted = (c == '"');
			}
			else
				c = '"';

			if (quoted)
			{
				while (true)
				{
					c = reader.read();
					if (c == -1)
						break;
					if (c == '"')
					{
						c = reader.read();
						if (c != '"')
							break;
					}
					sb.append((char) c);
				}
				// Anything between the closing quote and the separator is ignored.
				while (c != -1 && c != ',' && c != '\n')
					c = reader.read();
				values.add(sb.toString());
			}
			else
			{
				while (c != -1 && c != ',' && c != '\n')
				{
					sb.append((char) c);
					c = reader.read();
				}
				if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\r')
					sb.setLength(sb.length() - 1);
				values.add(sb.length() == 0 ? null : sb.toString());
			}

			quoted = false;

			if (c != ',')
				return c;
		}
	}
}
