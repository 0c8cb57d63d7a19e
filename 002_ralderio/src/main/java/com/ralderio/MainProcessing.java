/*
 * MainProcessing turns a buffer of 16-bit audio samples into class probabilities. The constructor
 * scales the samples to doubles, then runs two threads at once: one loads network weights and
 * normalization statistics from classpath CSV resources into static arrays, and the other extracts
 * features with MFCCMatlab. Once both threads are joined, the features are normalized and passed
 * through two tansig hidden layers and a linear output layer, and softmax turns the outputs into
 * probabilities. The weight arrays are static, so all instances share them, and every construction
 * reloads them.
 */
package com.ralderio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MainProcessing extends Thread{

	
	
	/**
	 * With TW=128, TS=floor(0.75*128)=96 and frames=8, this is (128+7*96+10)*8000/1000 = 810*8 =
	 * 6480 samples. Input arrays must hold at least this many samples.
	 */
	private static int PROCESS_LENGTH = ClassifySound.PROCESS_LENGTH;
	
	double[] sDataPart1;
	
	
	private MFCCMatlab mfcc;
	private double[] featSound;
	
	
	/**
	 * The sizes come from ClassifySound. numInput=13*6+3=81, numLayer1=81*3/4=60 by integer
	 * division, numLayer2=40 and numOutput=4. Each matrix is indexed [destination node][source
	 * node].
	 */
	private static double[][] IW = new double[ClassifySound.numLayer1][ClassifySound.numInput];
	private static double[][] LW1 = new double[ClassifySound.numLayer2][ClassifySound.numLayer1];
	private static double[][] LW2 = new double[ClassifySound.numOutput][ClassifySound.numLayer2];
	private static double[] LB1= new double[ClassifySound.numLayer1];
	private static double[] LB2= new double[ClassifySound.numLayer2];
	private static double[] OB= new double[ClassifySound.numOutput];
	
	/**
	 * These hold the per-feature mean and deviation used to z-score each input before the first
	 * layer.
	 */
	private static double [] meanInput = new double[ClassifySound.numInput];
	private static double [] devInput = new double[ClassifySound.numInput];
	

	/**
	 * This is set only at the end of the short[] constructor. It stays null after the no-argument
	 * constructor.
	 */
	double[] prob;
	
	public MainProcessing() {
		sDataPart1 = new double[PROCESS_LENGTH];
	}
	
	public static void main(String[] args) throws IOException{
		prepNN();
		double[] sound_arr = new double[PROCESS_LENGTH];
		for (int i = 0; i < sound_arr.length; i++){
			sound_arr[i] = 0.5;
		}
		new MFCCMatlab(sound_arr);
	}

	
	/**
	 * Dividing by 2^15 maps the short range into [-1, 1). For example, 16384 becomes 0.5 and
	 * -32768 becomes -1.0. Only the first PROCESS_LENGTH samples are used.
	 */
	public MainProcessing(short[] sData) throws IOException, InterruptedException{
		sDataPart1 = new double[PROCESS_LENGTH];
		for (int i = 0; i < PROCESS_LENGTH ; i++){
			sDataPart1[i] = sData[i]*1.0/(Math.pow(2,15));
		}
		
		
		// Only IOException is caught here, and it is just printed. Classification then goes on
		// with whatever values the static arrays already hold.
		Thread prepThread = new Thread (new Runnable() {
			@Override
			public void run() {
				//Get weights ready
				try {
					prepNN();
				} catch (IOException e) {
					System.out.println(e);
				}
			}
		});
		prepThread.start();
		
		//start Processing all the acquired audio
		Thread processThread = new Thread (new Runnable(){
			public void run(){
				processAudioPart();
			}
		});
		processThread.start();
	
		// Both joins are needed before the next line. getOutputProb reads featSound, written by
		// processThread, and the static weights, written by prepThread. The join also makes those
		// writes visible to this thread.
		prepThread.join();
		processThread.join();
		
		prob = getOutputProb(featSound);
	}
	
	
	public void processAudioPart(){
		
			mfcc = new MFCCMatlab(sDataPart1);
			
			featSound = mfcc.getFeatSound();
		
	}
	
	
	/**
	 * Each line of a weight CSV fills one matrix row, split on commas. For example, line i of
	 * InputWeights.csv becomes IW[i] and should hold 81 values. The bias, mean and deviation files
	 * hold one value per line. Extra rows or columns would index past the array bounds.
	 */
	private static void prepNN() throws IOException{
		//assign input weights and biases
		
		//initialize file reader
		InputStream iwis = MainProcessing.class.getResourceAsStream("/InputWeights.csv"); 
		BufferedReader iwbr = new BufferedReader(new InputStreamReader(iwis));
		String lineiw = "";
		int iiw = 0;
		while ((lineiw = iwbr.readLine()) != null){
			String[] split = lineiw.split(",");
			for (int j = 0; j < split.length; j++)
				IW[iiw][j] = Double.parseDouble(split[j]);
			
			iiw++;		
		}
		iwbr.close();
		
		InputStream lwis1 = MainProcessing.class.getResourceAsStream("/Layer1_Weights.csv"); 
		BufferedReader lwbr1 = new BufferedReader(new InputStreamReader(lwis1));
		String linelw1 = "";
		int ilw = 0;
		while ((linelw1 = lwbr1.readLine()) != null){
			String[] split = linelw1.split(",");
			for (int j = 0; j < split.length; j++)
				LW1[ilw][j] = Double.parseDouble(split[j]);
			
			ilw++;		
		}
		lwbr1.close();
		
		InputStream lwis2 = MainProcessing.class.getResourceAsStream("/Layer2_Weights.csv"); 
		BufferedReader lwbr2 = new BufferedReader(new InputStreamReader(lwis2));
		String linelw2 = "";
		int ilw2 = 0;
		while ((linelw2 = lwbr2.readLine()) != null){
			String[] split = linelw2.split(",");
			for (int j = 0; j < split.length; j++)
				LW2[ilw2][j] = Double.parseDouble(split[j]);
			
			ilw2++;		
		}
		lwbr2.close();
		
		//initialize file reader
		InputStream ibis = MainProcessing.class.getResourceAsStream("/Layer1Bias.csv"); 
		BufferedReader ibbr = new BufferedReader(new InputStreamReader(ibis));
		String lineib = "";
		int iib = 0;
		while ((lineib = ibbr.readLine()) != null){
			LB1[iib] = Double.parseDouble(lineib);
			iib++;		
		}
		ibbr.close();
		
		//initialize file reader
		InputStream ibis2 = MainProcessing.class.getResourceAsStream("/Layer2Bias.csv"); 
		BufferedReader ibbr2 = new BufferedReader(new InputStreamReader(ibis2));
		String lineib2 = "";
		int iib2 = 0;
		while ((lineib2 = ibbr2.readLine()) != null){
			LB2[iib2] = Double.parseDouble(lineib2);
			iib2++;		
		}
		ibbr2.close();
				
		//initialize file reader
		InputStream obis = MainProcessing.class.getResourceAsStream("/OutputBias.csv"); 
		BufferedReader obbr = new BufferedReader(new InputStreamReader(obis));
		String lineob = "";
		int iob = 0;
		while ((lineob = obbr.readLine()) != null){
			OB[iob] = Double.parseDouble(lineob);
			iob++;		
		}
		obbr.close();
				
		//initialize file reader
		InputStream miis = MainProcessing.class.getResourceAsStream("/MeanTrain.csv"); 
		BufferedReader mibr = new BufferedReader(new InputStreamReader(miis));
		String linemi = "";
		int imi = 0;
		while ((linemi = mibr.readLine()) != null){
			meanInput[imi] = Double.parseDouble(linemi);
			imi++;		
		}
		mibr.close();

		InputStream diis = MainProcessing.class.getResourceAsStream("/DevTrain.csv"); 
		BufferedReader dibr = new BufferedReader(new InputStreamReader(diis));
		String linedi = "";
		int idi = 0;
		while ((linedi = dibr.readLine()) != null){
			devInput[idi] = Double.parseDouble(linedi);
			idi++;		
		}
		dibr.close();
		
	}
	
	
	
	/**
	 * The feature at index i is normalized with meanInput[i] and devInput[i]. This assumes
	 * featSound has no more than numInput entries.
	 */
	private static double[] getOutputProb(double[] featSound){
		
		//normalize the input
		double[] feat_normal = new double[featSound.length];
		for (int i = 0; i < featSound.length; i++){
			feat_normal[i] = (featSound[i]-meanInput[i])/devInput[i];
		}
		
		// Each hidden node is tansig of the weighted sum of the previous layer plus its bias. The
		// loop bounds come from the matrix dimensions.
		double[] layer1Nodes = new double[IW.length];
		//put layer 1 Weights on Input Nodes
		//summate and sigmoidize  and store calculation
		for (int i = 0; i < (IW.length); i++){//number of layer1 nodes to be calculated
			double sum = 0.0;
			for(int j = 0; j < (IW[0].length); j++){//number of input nodes
				sum += IW[i][j]*feat_normal[j];
			}
			layer1Nodes[i] = tansig(sum+LB1[i]);
		}
		
		double[] layer2Nodes = new double[LW1.length];
		//put layer 2 Weights on Layer1 Nodes
		//summate and sigmoidize and store calculation
		for (int i = 0; i < LW1.length; i++){//for each node in layer 2
			double sum = 0.0;
			for (int j = 0; j < LW1[0].length; j++){//for each node in layer 1
				sum += LW1[i][j]*layer1Nodes[j];
			}
			layer2Nodes[i] = tansig(sum + LB2[i]);
		}	
		
		double[] outputNodes = new double[LW2.length];
		//put output Weights on Layer2 Nodes
		//summate and store calculation
		for (int i = 0; i < LW2.length; i++){
			double sum = 0.0;
			for (int j = 0; j < LW2[0].length; j++){
				sum += LW2[i][j]*layer2Nodes[j];
			}
			// The output layer has no activation. Softmax below turns these raw scores into
			// probabilities.
			outputNodes[i] = sum + OB[i];
		}
		
		return softmax(outputNodes);
	}
	
	
	/**
	 * This exponentiates the passed array in place, then divides each entry by the sum. For
	 * example, [0, ln 3] becomes [1, 3] and then [0.25, 0.75].
	 */
	private static double[] softmax(double[] outputNode){
		double[] prob = new double[outputNode.length];
		//simplify all term to exponential
		for (int i = 0; i < outputNode.length; i++){
			outputNode[i] = Math.exp(outputNode[i]);
		}		
		
		//calculate the denominator
		double sum = 0;
		for (int i = 0; i <  outputNode.length; i++){
			sum += outputNode[i];
		}
		
		//calculate each probability
		for (int i = 0; i <  outputNode.length; i++){
			prob[i] =  outputNode[i]/sum;
		}
		
		return prob;
	}
	
	
	
	/**
	 * This is algebraically tanh(x), so results lie in (-1, 1). For example, tansig(0) = 2/2 - 1 =
	 * 0.
	 */
	private static double tansig (double x){
		return (2/(1+Math.exp(-2*x)) - 1);
	}
	
	
	public double[] getProb() {
		return prob;
	}
	
	public double[] getFeatSound() {
		return featSound;
	}
	
	
	

}
