/*
 * Turns 16-bit samples back into doubles and runs two threads side by side. One loads the network
 * weights, biases and normalization statistics from classpath CSV files into static arrays. The
 * other computes the MFCC feature vector. The constructor joins both threads, normalizes the
 * features, passes them through a 65-32-3 feed-forward network with a tanh hidden layer and
 * softmax output, and stores the result for getProb.
 */
package com.ralderio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MainProcessing extends Thread{
	/**
	 * The input array must hold at least this many samples or the copy loop throws.
	 */
	private int PROCESS_LENGTH = ClassifySound.PROCESS_LENGTH;
	
	double[] sDataPart1 = new double[PROCESS_LENGTH];
	
	private MFCCMatlab mfcc;
	
	
	double[] featSound;
	
	// Neural Network Part
	private static double[][] IW = new double[ClassifySound.numHidNode][ClassifySound.numInput]; // Weights input layer to hidden layer
	private static double[][] LW = new double[ClassifySound.numOutput][ClassifySound.numHidNode]; // Weights hidden layer to output layer
	
	
	private static double[] IB = new double[ClassifySound.numHidNode]; // bias input layer to hidden layer
	private static double[] OB = new double[ClassifySound.numOutput]; // bias hidden layer to output layer
	
	private static double[] meanInput = new double[ClassifySound.numInput];
	private static double[] devInput = new double[ClassifySound.numInput];
	
	double[] prob;
	
	public MainProcessing(){
	}
	
	public MainProcessing(short[] sData) throws IOException, InterruptedException{
		for(int i=0;i<PROCESS_LENGTH;i++){
			sDataPart1[i] = sData[i]*1.0/Math.pow(2, 15);
		}
		
		// Neural Thread
		Thread prepThread = new Thread(new Runnable() {

	        @Override
	        public void run() {
	        	try {
					prepNN();
				} catch (IOException e) {
					System.out.println(e);
				}
	        }
	    });
		prepThread.start();
		
		// Audio Thread
		Thread processThread = new Thread(new Runnable() {

	        @Override
	        public void run() {
	        	processAudioPart();
	        }
	    });
		processThread.start();
		
	    
	    // Join the threads
	    prepThread.join();
		processThread.join();
		
		prob = getOutputProb(featSound);
	}
	
	public void processAudioPart(){
		mfcc = new MFCCMatlab(sDataPart1);
		featSound = mfcc.getFeatSound();
	}
	
	private void prepNN() throws IOException{
		InputStream iwis = MainProcessing.class.getResourceAsStream("/InputWeights.csv");
		BufferedReader iwbr = new BufferedReader(new InputStreamReader(iwis));
		String lineiw = "";
		int iiw = 0;
		// Each line fills one hidden node's row of input weights. Extra lines or columns beyond
		// the array size throw.
		while((lineiw = iwbr.readLine())!=null){
			String[] split = lineiw.split(",");
			for(int j=0;j<split.length;j++){
				IW[iiw][j] = Double.parseDouble(split[j]);
			}
			iiw++;
		}
		iwbr.close();
		
		InputStream lwis = MainProcessing.class.getResourceAsStream("/LayerWeights.csv");
		BufferedReader lwbr = new BufferedReader(new InputStreamReader(lwis));
		String linelw = "";
		int ilw = 0;
		while((linelw = lwbr.readLine())!=null){
			String[] split = linelw.split(",");
			for(int j=0;j<split.length;j++){
				LW[ilw][j] = Double.parseDouble(split[j]);
			}
			ilw++;
		}
		lwbr.close();
		
		InputStream ibis = MainProcessing.class.getResourceAsStream("/InputBias.csv");
		BufferedReader ibbr = new BufferedReader(new InputStreamReader(ibis));
		String lineib = "";
		int iib = 0;
		// The bias, mean and deviation files hold one value per line, in node or input order.
		while((lineib = ibbr.readLine())!=null){
			IB[iib] = Double.parseDouble(lineib);
			iib++;
		}
		ibbr.close();
		
		InputStream obis = MainProcessing.class.getResourceAsStream("/OutputBias.csv");
		BufferedReader obbr = new BufferedReader(new InputStreamReader(obis));
		String lineob = "";
		int iob = 0;
		while((lineob = obbr.readLine())!=null){
			OB[iob] = Double.parseDouble(lineob);
			iob++;
		}
		obbr.close();
		
		InputStream miis = MainProcessing.class.getResourceAsStream("/MeanTrain.csv");
		BufferedReader mibr = new BufferedReader(new InputStreamReader(miis));
		String linemi = "";
		int imi = 0;
		while((linemi = mibr.readLine())!=null){
			meanInput[imi] = Double.parseDouble(linemi);
			imi++;
		}
		mibr.close();
		
		InputStream diis = MainProcessing.class.getResourceAsStream("/DevTrain.csv");
		BufferedReader dibr = new BufferedReader(new InputStreamReader(diis));
		String linedi = "";
		int idi = 0;
		while((linedi = dibr.readLine())!=null){
			devInput[idi] = Double.parseDouble(linedi);
			idi++;
		}
		dibr.close();
	}
	
	private double[] getOutputProb(double[] featSound){
		for(int i=0;i<featSound.length;i++){
			// Z-score each feature in place, changing the caller's array. For example, a value of
			// 5 with mean 3 and deviation 2 becomes 1.
			featSound[i] = (featSound[i]-meanInput[i])/devInput[i];
		}
		
		double[] hiddenNodes = new double[IW.length];
		for(int i=0;i<IW.length;i++){
			double sum = 0;
			for(int j=0;j<IW[0].length;j++){
				sum += IW[i][j] * featSound[j];
			}
			hiddenNodes[i] = tansig(sum + IB[i]);
		}
		
		double[] outputNodes = new double[LW.length];		
		for(int i=0;i<LW.length;i++){
			double sum = 0;
			for(int j=0;j<LW[0].length;j++){
				sum += LW[i][j] * hiddenNodes[j];
			}
			// Output nodes stay linear, and softmax turns them into probabilities.
			outputNodes[i] = sum + OB[i];
		}
		
		// softmax exponentiates the raw outputs itself
		return softmax(outputNodes);
	}
	
	private double[] softmax(double[] outputNode){
		double[] prob = new double[outputNode.length];
		
		for(int i=0;i<outputNode.length;i++){
			// Overwrites the caller's array with the exponentials.
			outputNode[i] = Math.exp(outputNode[i]);
		}
		
		double sum = 0;
		for(int i=0;i<outputNode.length;i++){
			sum += outputNode[i];
		}
		
		for(int i=0;i<outputNode.length;i++){
			// For raw outputs 0, 0 and ln 2, the exponentials are 1, 1 and 2, the sum is 4, and
			// the result is 0.25, 0.25 and 0.5.
			prob[i] = outputNode[i]/sum;
		}
		
		return prob;
	}
	
	private double tansig(double x){
		// Equivalent to tanh: 0 maps to 0, and large inputs approach 1 or -1.
		return 2/(1+Math.exp(-2*x))-1;
	}
	
	/**
	 * Null when the no-argument constructor was used.
	 */
	public double[] getProb(){
		return prob;
	}

}
