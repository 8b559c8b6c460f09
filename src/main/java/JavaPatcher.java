/*
 * Patches a ROM image. It reads the ROM and the patch file whole into the static arrays, checks
 * that the patch starts with the five-byte PATCH header, and then walks the patch records twice.
 * The first pass only finds how large the output must be. The second pass copies the ROM into a
 * buffer of that size, writes each record into it, and saves the result under the third argument.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class JavaPatcher
{
	
	File rom, patch;

	static byte[] romData;
	/**
	 * Sized in the first pass, so no record can write past its end.
	 */
	static byte[] newRomData;
	static byte[] patchData;
	static BufferedInputStream input;
	static BufferedOutputStream output;
		
	public static void main(String[] args)
	{
		// The help text is shown only when there are no arguments. With just one argument, args[1]
		// below throws.
		if (args.length == 0 || args[0].toLowerCase().equals("help"))
		{
			System.out.println("[Rom name] [Patch name] [Output file name].");
			System.exit(1);
		}
		else if (args[0].toLowerCase().equals("credits"))
		{
			System.out.println("IpsTool (Example Patcher) Made by SampleAuthor AKA Sample.");
			System.exit(1);
		}
		File rom = new File (args[0]);
		File patch = new File (args[1]);
		// Each array is sized from the file's length before the file is opened.
		romData = new byte [(int) rom.length()];
		patchData = new byte [(int) patch.length()];
		try
		{
			input = new BufferedInputStream(new FileInputStream(rom));	//Open ROM
		}
		catch (FileNotFoundException e)
		{
			System.out.println("Rom not found.");
			System.exit(1);
		}
		try
		{
			input.read(romData);	//Read ROM
			input.close();
		}
		catch (IOException e)
		{
			System.out.println("Error reading rom.");
			System.exit(1);
		}
		try
		{
			input = new BufferedInputStream(new FileInputStream(patch));	//Open patch
		}
		catch (FileNotFoundException e)
		{
			System.out.println("Patch not found.");
			System.exit(1);
		}
		try
		{
			input.read(patchData);	//Read patch
			input.close();
		}
		catch (IOException e)
		{
			System.out.println("Error reading patch.");
			System.exit(1);
		}
		try
		{
			// Anything after the header is read as records: a three-byte big-endian offset, then a
			// two-byte length.
			if ((patchData[0] & 0xff) == 80 && (patchData[1] & 0xff) == 65 && (patchData[2] & 0xff) == 84
                        		 && (patchData[3] & 0xff) == 67 && (patchData[4] & 0xff) == 72)
                        	{	//First five bytes are PATCH
                                	int maxSize = romData.length;
                                	// The loop stops once three or fewer bytes remain. Those
                                	// trailing bytes are never read as a record.
                                	for (int i = 5; i < patchData.length - 3;)
                                	{	//Compute size of new rom
                                       		// The bytes 00 01 00 give 0x000100, which is 256.
                                       		int offset = ((patchData[i++] & 0xff) << 16) | ((patchData[i++] & 0xff) << 8) | ((patchData[i++] & 0xff));
                                        	int length = ((patchData[i++] & 0xff)  << 8) | ((patchData[i++] & 0xff));
                                                // A zero length marks a run record. Its real length
                                                // is the next two bytes, and one fill byte follows.
                                                if (length == 0)
                                                {
                                                	length = ((patchData[i++] & 0xff) << 8) | ((patchData[i++] & 0xff));
                                                       	++i;
                                                }
                                                else
                                                {
                                                	 i += length;
                                                }
                                                // The output grows only when a record reaches past
                                                // the current end. For example, a ROM of 1000 bytes
                                                // and a record at 996 with length 8 give a maxSize
                                                // of 1004.
                                                if (offset + length > maxSize)
                                                {
                                                	maxSize = offset + length;
                                                }
                                	}
                                	newRomData = new byte[maxSize];
                                	// The original bytes are copied first, so regions that no
                                	// record touches keep their content. Bytes past the old end
                                	// stay zero unless a record writes them.
                                	System.arraycopy(romData, 0, newRomData, 0, romData.length);
                               	 	for (int i = 5; i < patchData.length - 3;)
                                	{	//Apply patches
                                        	int offset = ((patchData[i++] & 0xff) << 16) | ((patchData[i++] & 0xff) << 8) | ((patchData[i++] & 0xff));
                                        	int length = ((patchData[i++] & 0xff) << 8) | ((patchData[i++] & 0xff));
                                        	// For example, 00 10 00 00 00 00 04 FF writes FF four
                                        	// times, at 4096 through 4099.
                                        	if (length == 0)
                                        	{	//If length == 0, run length encoding is in play
                                                	length = ((patchData[i++] & 0xff) << 8) | ((patchData[i++] & 0xff));
                                                	for (int j = 0; j < length; ++j)
                                                	{
                                                        	// Index i stays on the fill byte for the whole run.
                                                        	// It moves past it only after the loop.
                                                        	newRomData[offset + j] = patchData[i];
                                                	}
                                                	++i;
                                        	}
                                        	else
                                        	{
                                                	// Literal records copy length bytes straight from
                                                	// the patch, starting at i.
                                                	for (int j = 0; j < length; ++j)
                                         		{
                                                        	newRomData[offset + j] = patchData[i + j];
                                                	}
                                                	i += length;
                                        	}
                                	}
                                	output = new BufferedOutputStream(new FileOutputStream(args[2]));
                                	output.write(newRomData);
                                	output.close();
                                	System.out.println("Patching compelete.");
                                	// Success exits with 0. The help and credits paths exit with
                                	// 1.
                                	System.exit(0);
                        	}
                        	else
                        	{
                                	// A file without the header produces no output, and main just
                                	// returns.
                                	System.out.println("Patch isn't a patch.");
                        	}

                	}
                	catch (Exception e)
                	{
                		// Any failure while patching or writing lands here, including an index
                		// past the end of either array and write errors.
                		e.printStackTrace();
                	}
        }
}
