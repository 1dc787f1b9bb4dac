package com.weldedor.i2r.mimas;

import android.graphics.Bitmap;
import android.util.Log;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

/**
 * Thin Java front for the native Snap2Tell library. Almost every public method forwards its
 * arguments unchecked to a native method, so any range or null rules are enforced on the native
 * side. Methods declaring ExSnap2TellException first ask the library whether their feature id is
 * supported.
 */
public class Snap2Tell{	
	
	/**
	 * Each value is an OpenCV colour conversion number.
	 */
	public static enum CV_CONVERSION_CODE{
		    CV_YUV2RGB_NV12(90),
		    CV_YUV2BGR_NV12(91),
		    CV_YUV2RGB_NV21(92),
		    CV_YUV2BGR_NV21(93),
		    CV_YUV2RGBA_NV12(94),
		    CV_YUV2BGRA_NV12(95),
		    CV_YUV2RGBA_NV21(96),
		    CV_YUV2BGRA_NV21(97),
		    CV_YUV2RGB_YV12(98),
		    CV_YUV2BGR_YV12(99),
		    CV_YUV2RGB_IYUV(100),
		    CV_YUV2BGR_IYUV(101),
		    CV_YUV2RGBA_YV12(102),
		    CV_YUV2BGRA_YV12(103),
		    CV_YUV2RGBA_IYUV(104),
		    CV_YUV2BGRA_IYUV(105),
		    CV_YUV2GRAY_420(106)
		    ;
		    
		    /**
		     * Always overwritten by the constructor, since every constant supplies a code, so
		     * getCode never returns -1.
		     */
		    int code = -1;
		    
		    private CV_CONVERSION_CODE(int code) {
		    	this.code = code;
		    }
		    
		    public int getCode(){
		    	return code;
		    }

	};
	
    /*
     * Log tag
     */
	private static final String TAG = "mimas";
	
    /*
     * Load native libraries
     */
    public Snap2Tell() {
    	// Every instance loads both libraries. System.loadLibrary ignores a repeated load of the
    	// same name, so extra instances only add log lines. Until a constructor has run, any
    	// native method in this class fails with UnsatisfiedLinkError.
    	Log.d("snap2tell" , "Loading libraries...");
    	// Loaded before Snap2Tell. The Mat and Imgproc calls in the crop methods below depend on
    	// OpenCV's Java bindings.
    	System.loadLibrary("opencv_java");
    	System.loadLibrary("Snap2Tell");
    	Log.d("snap2tell", "Loaded libraries");
    }
    
    public native String getVersion();
    
    /*
     * Function to create the model database
     */
    public boolean createModel() {
    	// Passes null for both the image archive and the class info. What a null means is left
    	// entirely to the native side.
    	return nativeCreateModel(null, null);
    }
    
    /*
     * Function to create model from images in given file imgfile
     * with class information in class_info
     */
    public boolean createModel(String img_zip_file, String class_info) {
    	return nativeCreateModel(img_zip_file, class_info);
    }    
    
    private native boolean nativeCreateModel(String img_zip_file, String class_info);
    
    /*
     * Function to release memory allocated to model database
     */
    public void releaseModel() {
    	nativeReleaseModel();
    }
    
    private native void nativeReleaseModel();
    
    
    /*
     * Function to clear model database,
     * This simulates how server would let client know model will be released
     */
    public void simulateServerReleaseModel() {
    	nativeServerReleaseModel();
    }
    
    private native void nativeServerReleaseModel();    

    /*
     * Function to save the current model database to dir saveDir
     */
    public void saveModel(String saveDir) {
    	nativeSaveModel(saveDir);
    }
    
    private native void nativeSaveModel(String saveDir);    
    
    
    /*
     * Function to load a model using a given path modelPath
     */
    public int loadModel(String modelPath) {
    	// The native result is returned unchanged and is not checked here.
    	return nativeLoadModel(modelPath);
    }
    
    private native int nativeLoadModel(String modelPath);    

    /*
     * Simulates the server loading a model from modelPath
     */
    public int simulateServerLoadModel(String modelPath) {
    	return nativeServerLoadModel(modelPath);
    }
    
    private native int nativeServerLoadModel(String modelPath);    
    
    /*
     * Custom function to simulate an image query on remote server
     */
    public int simulateImageQueryRemote(int imageId, double threshold, double[] poseMatrix) {
    	return nativeImageQueryRemote(imageId, threshold, poseMatrix);
    }
    
    private native int nativeImageQueryRemote(int imageId, double threshold, double[] poseMatrix);
        
    /*
     * Function to set the model from a snapped image and its pose matrix.
     * Throws if the loaded library version does not support it.
     */
    public int setModel(int ImageID, double[] pose_matrix) throws ExSnap2TellException{    	
    	// Feature id 9 gates setModel. Each gated wrapper uses its own id: 1 setThresholdClass, 2
    	// tuneThreshold, 3 setGPSDistanceParameter, 4 tuneGPSDistanceParameter, 5 setGPSMethod, 6
    	// setImageSearchMethod, 7 setScoreWeightingMethod, 8 getTrackObjectKey. These numbers must
    	// stay in step with the native library's numbering. When the check fails nothing native
    	// runs and the caller gets ExSnap2TellException.
    	if(nativeIsFunctionSupported(9))
    		return nativeSetModel(ImageID, pose_matrix);
    	else
    		throw new ExSnap2TellException("setModel not supported in this version");
    }
    
    private native int nativeSetModel(int ImageID, double[] pose_matrix);

    /*
     * Function to add classes from a model database
     * @param model_info: Path of the model to add
     */
    public int addModelToModel(String model_info)
    {
    	return nativeAddModelToModel(model_info);
    }
    
    private native int nativeAddModelToModel(String model_info);

    /*
     * Function to remove an image from a model database
     * @param: classKey: Key name of class
     * @param: imageKey: Key name of image
     */
    public void removeImageFromModel(String classKey, String imageKey)
    {
    	nativeRemoveImageFromModel(classKey, imageKey);
    }
    
    private native void nativeRemoveImageFromModel(String classKey, String imageKey);    
    
    /*
     * Function to set threshold of RBF function
     */
    public void setThreshold(double threshold)
    {
    	nativeSetThreshold(threshold);
    }
    
    private native void nativeSetThreshold(double threshold);

    /*
     * Function to query the library about whether a function is supported in its version
     * @param id: Function ID
     * @returns BOOL
     */
    private native boolean nativeIsFunctionSupported(int id);
 
    /*
     * Set a class-specific threshold value for an object class
     *
     * Parameters
     *	threshold: the threshold value
     *	className: the name of the object class for which the threshold is to be set
     */
    public void setThresholdClass(double threshold, String className) throws ExSnap2TellException{
    	if(nativeIsFunctionSupported(1)) {
    		if(!nativeSetThresholdClass(threshold, className))
    			throw new ExSnap2TellException("setThresholdClass: no class " + className);
    	}
    	else
    		throw new ExSnap2TellException("setThresholdClass not supported in this version");
    }
    private native boolean nativeSetThresholdClass(double threshold, String className);

    /*
     *  Tunes the threshold
     * 
     *  Parameters: 
     *	cImageClass: File path to the parent folder for all test images
     *	cNCInfo: File path to info of number of negative classes
     */
    public void tuneThreshold(String cImageClass, String cNCInfo) throws ExSnap2TellException
    {
    	if(nativeIsFunctionSupported(2))
    		nativeTuneThreshold(cImageClass, cNCInfo);
    	else
    		throw new ExSnap2TellException("tuneThreshold not supported in this version");
    }
    
    private native double nativeTuneThreshold(String cImageClass, String cNCInfo);

    /*
     * Function to set a value for a tuning parameter for GPS distance 
     * Note that a greater value means image with a similarity score which is further away is still considered
     * a good traget for GPS
     * Parameter:
     * @par1[in]: The value of GPS_g
     * @returns Nothing
     */
    public void setGPSDistanceParameter(double g) throws ExSnap2TellException
    {
    	if(nativeIsFunctionSupported(3))
    		nativeSetGPSDistanceParameter(g);
    	else
    		throw new ExSnap2TellException("setGPSDistanceParameter not supported in this version");
    }
    
    private native void nativeSetGPSDistanceParameter(double g);

    /*
     * Function to tune a value for a GPS distance parameter 
     * It is tuned to perfect recall
     * Note that a greater value means image with a similarity score which is further away is still considered
     * a good traget for GPS
     */
    public void tuneGPSDistanceParameter() throws ExSnap2TellException
    {
    	if(nativeIsFunctionSupported(4))
    		nativeTuneGPSDistanceParameter();
    	else
    		throw new ExSnap2TellException("tuneGPSDistanceParameter not supported in this version");
    }
    
    private native double nativeTuneGPSDistanceParameter();

    /*
     * Function to set the method used to do GPS
     * 
     * g(delta) is a function of the GPS 
     * DISXY: Assuming that the distance from class i to class j is dependent only on the distance between metadata
     * DISXZ: where delta = distance between GPS coordinates of the two classes
     * Any value starting from this will see K(xi,xj) and d(x,class) reduced by distance between metadata
     * Any other value will see K(xi,xj) * inverse(distance between metadata) instead of K(xi,xj) (provided metadata distance is non-zero)
     * 
     * Note: This function needs to be called before calling setModel
     * 
     * Parameters:
     * @par 1 [in]: Integer ranging from 1 to 3
     * 1: If 1 or anything which is not defined by flags, set options as in 1st implementation
     * 2: DISXY
     * 3: DISXZ
     * @returns Nothing
     */
    
    public void setGPSMethod(int method) throws ExSnap2TellException
    {
    	if(nativeIsFunctionSupported(5))
    		nativeSetGPSMethod(method);
    	else
    		throw new ExSnap2TellException("setGPSMethod not supported in this version");
    }
    
    private native void nativeSetGPSMethod(int method);

    /*
     * Function to set the method used to do image search
     * 
     * SIMXY: Seperate hyperplane for each class, similarity used in one class refers to similarity from that class to K(x,i) computed at a global level
     * SIMXZ: Single hyperplane, similarity used in a class -> similarity within the class
     * 
     * Note: This function need to be called once at the start of app
     * 
     * Parameters:
     * @par 1 [in]: Integer ranging from 2 to 3
     * 2: SIMXY
     * 3: SIMXZ
     * @returns Nothing
     */
    
    public void setImageSearchMethod(int method) throws ExSnap2TellException
    {
    	if(nativeIsFunctionSupported(6))
    		nativeSetImageSearchMethod(method);
    	else
    		throw new ExSnap2TellException("setImageSearchMethod not supported in this version");
    }
    
    private native void nativeSetImageSearchMethod(int method);

    /*
     * Function to set the score weighting method
     * SCORE_WEIGHTING_FREQUENCY: Scores are multiplied and divided scorewise by the frequency of each term
     * (number of times a particular major score appears)
     * SCORE_WEIGHTING_NONE: Nothing is done
     * 
     * Note: This function need to be called once at the start of app
     * 
     * Parameters:
     * 1: SCORE_WEIGHTING_FREQUENCY
     * 2: SCORE_WEIGHTING_NONE
     * @returns Nothing
     */
    
    public void setScoreWeightingMethod(int method) throws ExSnap2TellException
    {
    	if(nativeIsFunctionSupported(7))
    		nativeSetScoreWeightingMethod(method);
    	else
    		throw new ExSnap2TellException("setScoreWeightingMethod not supported in this version");
    }
    
    private native void nativeSetScoreWeightingMethod(int method);    
    /*
     * Function to set the snapped image from an image file path.
     */
    public int setSnapImagePath(String imgfile)
    {
    	return  nativeSetSnapImagePath(imgfile);
    }
    
    private native int nativeSetSnapImagePath(String imgfile);

    /*
     * Function to support feature detection using YUV camera frames.
     * Returns the id corresponding to the snapped image
     * ID is used to call other functions such as imageQuerySnap
     * 
     * @YUV: YUV frame data
     * @len: Length of the image data
     * @width: Width of frame
     * @height: Height of frame
     * @gray: Colour mode flag passed to the native library
     * @returns id of snapped image    
     */
    public int setSnapImageCamera(byte[] YUV, int len, int width, int height, boolean gray)
    {
    	/* JNI call to native file */
    	return nativeSetSnapImageCamera(YUV, len, width, height, gray);
    }    
    
    private native int nativeSetSnapImageCamera(byte[] YUV, int len, int width, int height, boolean gray);
    
    /*
     * Function to support feature detection using YUV frames.
     * Returns the id corresponding to the snapped image
     * ID is used to call other functions such as imageQuerySnap
     * 
     * @YUV: YUV frame data
     * @len: Length of the image data
     * @width: Width of frame
     * @height: Height of frame
     * @useRGBCam: Tracking flag passed to the native library
     * @returns id of snapped image    
     */
    public int setImage(byte[] YUV, int len, int width, int height, boolean useRGBCam)
    {
    	/* JNI call to native file */
    	return nativeSetImage(YUV, len, width, height, useRGBCam);
    }    
    
    private native int nativeSetImage(byte[] YUV, int len, int width, int height, boolean useRGBCam);    
    
    /*
     * Function to support feature detection on raw image frames.
     * 
     * @image: Raw image data
     * @width: Width of image
     * @height: Height of image
     * @gray: Colour mode flag passed to the native library
     * @returns id of snapped image   
     */
    public int setSnapImage(byte[] image, int width, int height, boolean gray) {
    	return nativeSetSnapImage(image, width, height, gray);
    }
        
    private native int nativeSetSnapImage(byte[] image, int width, int height, boolean gray);

    /*
     * Function to free snapped images.
     * 
     * @param ImageId: Id of image
     */
    public int releaseSnapImage(int ImageId)
    {
    	// Takes an id returned by setSnapImage, setSnapImageCamera, setImage or the cropped-snap
    	// methods.
    	return nativeReleaseSnapImage(ImageId);    	
    }
    private native int nativeReleaseSnapImage(int ImageId);    
    
    /*
     * Function to set GPS info before matching image
     * Note that GPS coordinates are ignored if useGPS is False
     * 
     * @param ImageId: Id of image
     * @param useGPS: Whether to use GPS
     * @param GPS_lat: GPS latitude
     * @param GPS_long: GPS longitude
     * @returns Nothing
     */
    public void setGpsInfo(int ImageId, boolean useGPS, double GPS_lat, double GPS_long) {
    	nativeSetGpsInfo(ImageId, useGPS, GPS_lat, GPS_long);
    }
    
    private native void nativeSetGpsInfo(int ImageId, boolean useGPS, double GPS_lat, double GPS_long );
    
    /*
     * Function to perform image query
     *
     * @returns label of the image found
     *
     * @param ImageId: Id of image to be performed image query on
     */
    public int imageQuerySnap(int ImageId)
    {    	
    	return nativeImageQuerySnap(ImageId);
    }
    
    private native int nativeImageQuerySnap(int ImageId);

    /*
     * Function to perform image query for tracking.
     *
     * @returns label of the image found
     *
     * @param ImageId: Id of image to be performed image query on
     * @param threshold: Tracking parameter passed to the native library
     */    
    public int imageQueryTrack(int ImageId, double threshold)
    {
    	return nativeImageQueryTrack(ImageId, threshold);
    }

    private native int nativeImageQueryTrack(int ImageId, double threshold);
    
    /*
     * Function to stop trackObject
     * 
     * No parameters
     */    
    public void imageStopTrack()
    {
    	nativeImageStopTrack();
    }

    private native void nativeImageStopTrack();

    /*
     * Function to read pose estimation matrix (3x4)
     *
     * @param read_Matrix: JNI pointer matrix (3x4) = 12
     */    
    public void getPoseMatrix(double [] read_Matrix) {
    	// The caller allocates read_Matrix with room for 12 values, 3 rows by 4 columns. Nothing
    	// is returned; the array is filled in place, so the caller owns it and may reuse it across
    	// calls.
    	nativeGetPoseMatrix(read_Matrix);
    }
    
    private native void nativeGetPoseMatrix(double [] ret_Matrix);
    
    /*
     * Function to receive class name of tracked object.
     *
     * @returns string of the class name tracked
     */
    public String getTrackObjectKey() throws ExSnap2TellException{
    	if(nativeIsFunctionSupported(8))
    	{
    		nativeGetTrackObjectKey();
    		return nativeGetTrackObjectKey();
    	}
    	else
    		throw new ExSnap2TellException("getTrackObjectKey not supported in this version");
    }
    private native String nativeGetTrackObjectKey();
        
    /*
     * Function to retrieve number of classes matched by an image
     *
     * @returns number of classes as class name matched with image
     *
     * @param ImageId: imageId obtained from setSnapImage
     */    
    public int numOfClassesMatched(int ImageId)
    {
    	return nativeNumOfClassesMatched(ImageId);
    }
 
    private native int nativeNumOfClassesMatched(int ImageId);
    
    /*
     * Functions to retrieve the name of best matched objects for an image.
     * 
     * @returns the class key matched for an image
     *
     * @param ImageId: imageId obtained from setSnapImage
     * @param idx_score_rank: Order of ranking, 0 is highest ranked
     * @param sort_if_set: Key size passed to the native library
     */    
    public String getClassKeyByIndex(int ImageId, int idx_score_rank, int sort_if_set)
    {
    	return nativeGetClassKeyByIndex(ImageId, idx_score_rank, sort_if_set);
    }
    
    private native String nativeGetClassKeyByIndex(int ImageId, int idx_score_rank, int sort_if_set);

    /*
     * Function to retrieve the scores for recognized image list
     *
     * @returns the score of the class at the given rank
     *
     * @param ImageId: ImageId obtained from setSnapImage
     * @param idx_score_rank: idx of score ranking (ideally first few elements)
     *
     */    
    public double getClassScoreByIndex(int ImageId, int idx_score_rank) 
    {
    	return nativeGetClassScoreByIndex(ImageId, idx_score_rank);    	
    }
    
    private native double nativeGetClassScoreByIndex(int ImageId, int idx_score_rank);
        
    /*
     * Convert YUV420 to RGB frames.
     * @param yuv: YUV input
     * @param width:  Width of frame
     * @param height: Height of frame
     * @param rgb: Pointer to rgb output
     */
    public void convertYUV420toRGB(byte[] yuv, int width, int height, byte[] rgb ) {
    	// rgb is allocated by the caller and written by the native call. No length is checked on
    	// the Java side.
    	nativeConvertYUV420toRGB(yuv, width, height, rgb);
    }
    
    private native void nativeConvertYUV420toRGB(byte[] yuv, int width, int height, byte[] rgb);
    
    /*
     * Convert to other format using OpenCV, versatile as well
     * @param int cv_code
    */
    
    public void convertYUV420toColorSpace(byte[] YUV_In, int width, int height, byte[] RGB_Out, int sizeOfBitmap, int cv_code) {
    	// sizeOfBitmap and cv_code are forwarded untouched; no length or code is checked here.
    	nativeConvertYUV420toColorSpace(YUV_In, width, height, RGB_Out, sizeOfBitmap, cv_code);
    }
    
    private native void nativeConvertYUV420toColorSpace(byte[] YUV_In, int width, int height, byte[] RGB_Out, int sizeOfBitmap, int cv_code);
    
    /* 
     * Testing function, to evaluate the rectangle method
     * Converts the NV21 frame with OpenCV and returns the cropped rectangle as a bitmap
    */
    public Bitmap cropImageFromCameraToBitmap(byte[] YUV_In, int width, int height, 
    		int x_start, int y_start, int width_out, int height_out) {

    	// NV21 holds a full-size Y plane followed by interleaved chroma at half height, so the
    	// frame is height*3/2 rows of width single-byte pixels. For 640x480 that is 720 rows,
    	// 460800 bytes, which is what YUV_In is expected to hold. An odd height loses the extra
    	// chroma row to integer division: 481 gives 721 rows.
    	Mat mYuv = new Mat(height + (height / 2), width, CvType.CV_8UC1);
    	mYuv.put(0, 0, YUV_In);
    	Mat mRgba = new Mat();
    	
    	/* Convert from YUV (NV21) to RGB with 4 output channels */
        Imgproc.cvtColor(mYuv, mRgba, Imgproc.COLOR_YUV2RGB_NV21, 4);        
        
    	/* Grab the cropped image as ROI (top left, bottom right) */
    	Rect cropRect = new Rect(x_start, y_start, width_out, height_out);
    	// The rectangle is in pixels of the converted width by height frame, and OpenCV rejects
    	// one that runs outside it. The resulting Mat is a view onto mRgba's pixels, not a copy.
    	Mat mCrop = new Mat(mRgba, cropRect);
    	/* Copy the cropped pixels */
    	int sizeOfImage = (int) mCrop.total() * mCrop.channels();
    	// Four bytes per pixel after the conversion. A 100x50 crop gives 5000 pixels * 4 = 20000
    	// bytes.
    	byte [] sRGB_Out = new byte[sizeOfImage];    	
    	mCrop.get(0,0,sRGB_Out);
    	
    	// The bitmap takes the crop's own size, because matToBitmap needs matching dimensions.
    	// ARGB_8888 matches the four-channel output of the conversion.
    	Bitmap mBitmap = Bitmap.createBitmap(mCrop.cols(), mCrop.rows(), Bitmap.Config.ARGB_8888);
    	Utils.matToBitmap(mCrop, mBitmap);
    	
    	// The Bitmap holds its own copy of the pixels, so it stays valid after the Mats are
    	// released.
    	mYuv.release();
    	mRgba.release();
    	mCrop.release();

    	return mBitmap;
    }        
    
    /*
     * Function to set snapped image from a region of interest (rectangle)
     * 
     * @param YUV_In : YUV input
     * @param width: Width of frame
     * @param height: Height of frame
     * @param x_start: Left top x coordinate of rectangle
     * @param y_start: Left top y coordinate of rectangle
     * @param width_out: Width of rectangle
     * @param height_out: Height of rectangle
     * @returns id of snapped image    
    */
    public int setSnapCroppedImageCamera(byte[] YUV_In,
    		int width, int height, int x_start, int y_start, int width_out, int height_out) {    	
        return nativeSetSnapCroppedImageCamera(YUV_In, width, height, x_start, y_start, width_out, height_out);
    }
    
    private native int nativeSetSnapCroppedImageCamera(byte[] YUV_In, int width, int height, int x_start, int y_start, int width_out, int height_out);    
    
    /* Custom - using openCV function to crop*/
    public int setSnapCroppedImageFromCamera2(byte[] YUV_In,
    		int width, int height, int x_start, int y_start, int width_out, int height_out, boolean gray) {

    	// Same NV21 layout as in cropImageFromCameraToBitmap, height*3/2 single-byte rows. No
    	// colour conversion happens here, so the crop works on the raw bytes.
    	Mat mYuv = new Mat(height + (height / 2), width, CvType.CV_8UC1);
    	mYuv.put(0, 0, YUV_In);			
    	
		/* Compute using openCV crop function */
    	Rect cropRect = new Rect(x_start, y_start, width_out, height_out);
    	// The rectangle is in raw buffer coordinates. A rectangle inside the first height rows
    	// yields only Y bytes, while rows at or below height fall in the interleaved chroma area.
    	// OpenCV rejects a rectangle reaching past height*3/2 rows or width columns.
    	Mat mCrop = new Mat(mYuv, cropRect);
    	
    	/* Copy the cropped bytes */
    	int sizeOfImage = (int) mCrop.total() * mCrop.channels();
    	// The Mat has one channel, so the buffer holds width_out*height_out bytes. A 100x50 crop
    	// gives 5000.
    	byte [] sYUV_Out = new byte[sizeOfImage];    	
    	mCrop.get(0,0,sYUV_Out);
    	
    	/* Set snapped image */
    	// The crop size goes in as the frame width and height, so the native side treats the crop
    	// as a whole frame of that size.
    	int snappedId = setSnapImageCamera(sYUV_Out, sizeOfImage, width_out, height_out, gray);
    	
    	// Released only after setSnapImageCamera returns. sYUV_Out is a separate Java array, so
    	// the Mats are no longer needed.
    	mYuv.release();
    	mCrop.release();
    	
    	return snappedId;
    }            

    /* Function to test buffer */
    public long getImageFrameBuffer() {
    	return nativeCameraFrameBuffer();
    }
    
    private native long nativeCameraFrameBuffer();
    
    /* 
     * To get the camera parameters from Snap2Tell
     * Parameters
     * 0: Focal length x
     * 1: Focal length y
     * 2: Camera center x
     * 3: Camera center y
     */
    public native double[] getCameraIntrinsicParams();
}
