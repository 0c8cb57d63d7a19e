/*
 * Holds the framing, filter and network sizes shared with MainProcessing, plus a test entry point.
 * The entry point reads one comma-separated row of samples, turns it into 16-bit shorts and prints
 * the three class probabilities that MainProcessing returns.
 */
package com.ralderio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Class to do all sound processing
 */
public class ClassifySound{
	public static int TW = 90;
	public static int TS = (int) Math.floor(0.75*TW); // time shift
	public static int frames = 3; // num. of frames chosen for feature extraction
	
	public static double alpha = 0.97;
	public static int[] range = {300, 5000};
	public static int M = 26;
	public static int N = 12+1;
	public static int L = 22;

	public static final int RECORDER_SAMPLERATE = 44100;
	
	/**
	 * The arithmetic is all integer: TS is 67, so (90 + 2*67 + 10) * 44100 / 1000 gives 10319
	 * samples, enough to cover three 90 ms frames shifted by 67 ms.
	 */
	public static final int PROCESS_LENGTH = (int) Math.floor((TW+(frames-1)*TS+10)*RECORDER_SAMPLERATE/1000);
	
	/**
	 *  NN
	 */
	public static int numInput = 65;
	public static int numHidNode = 32;
	/**
	 * Three outputs give the three probabilities printed in main.
	 */
	public static int numOutput = 3;
	
	private double[] sData;
	
	static double[] prob;
	
	/**
	 * Constructor
	 * @param sound - input sound
	 */
	public ClassifySound(double[] sound){
		sData = sound;
	}
	
	public static void main(String[] args) throws IOException, InterruptedException{
		File file = new File("sDataPart1.csv");
		BufferedReader bufRdr  = new BufferedReader(new FileReader(file));
		String line = null;
		int row = 0;
		while((line=bufRdr.readLine()) != null){
			String[] split = line.split(",");
			double[] sData = new double[PROCESS_LENGTH];
			System.out.println(sData.length + ", " +  split.length);
			// Only the first PROCESS_LENGTH columns are read, so a row with fewer values fails
			// with an index exception.
			for(int i=0;i<PROCESS_LENGTH;i++){
				sData[i] = Double.parseDouble(split[i]);
			}
			System.out.println("SDATA_LENGTH : " + sData.length);
			short[] shortData = new short[sData.length];
			for(int i=0;i<shortData.length;i++){
				// Scaling by 2^15 maps a sample of 0.5 to 16384, and MainProcessing divides by the
				// same factor to undo it.
				long temp = (long) (Math.pow(2, 15)*sData[i]);
				shortData[i] = (short) temp;
				
			}
			prob = getProb(shortData);
			System.out.println(prob[0] + ", " + prob[1] + ", " + prob[2]);
			row++;
			// The loop stops after the first row.
			if(row>=1)
			break;
		}
		bufRdr.close();
	}

	/**
	 * All the work happens in the MainProcessing constructor, so this call blocks until feature
	 * extraction and weight loading have both finished.
	 */
	public static double[] getProb(short[] sData) throws IOException, InterruptedException{
		MainProcessing mainProc = new MainProcessing(sData);
		return mainProc.getProb();
	}

}
