/*
 * Stand-in for libSnap2Tell.so, the native recognition engine behind Snap2Tell.java, which no
 * registry serves. It is not the real engine: a plain one that lets the Java front run. Every
 * image becomes a normalised grey 32x32 thumbnail; two thumbnails score exp(-|a-b|^2); a class
 * scores the best (or mean) of its images' scores, weighed by GPS distance when both sides have it.
 */
#include <jni.h>
#include <zip.h>
#include <opencv2/core.hpp>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>
#include <algorithm>
#include <cmath>
#include <filesystem>
#include <fstream>
#include <map>
#include <sstream>
#include <string>
#include <utility>
#include <vector>

struct Thumb { cv::Mat t; cv::Size size; };
struct Image { std::string key; Thumb thumb; };
struct Class {
	std::string key;
	bool hasGps = false;
	double lat = 0, lon = 0, threshold = -1;  // threshold < 0: the global one applies
	std::vector<Image> images;
};
typedef std::vector<Class> Model;
struct Match { int label; std::string key; double score; };
struct Snap {
	Thumb thumb;
	bool useGps = false;
	double lat = 0, lon = 0;
	std::vector<Match> ranking;
};

static Model model, server;
static std::map<int, Snap> snaps;
static int nextSnapId = 1;
static double threshold = 0.5, gpsG = 1;
static int gpsMethod = 1, searchMethod = 2, weightingMethod = 2;
static const double IDENTITY[12] = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0};
static double pose[12] = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0}, trackPose[12];
static bool tracking = false;
static Thumb trackThumb;
static std::string trackKey;
static std::vector<uchar> frame;
static int frameWidth = 640, frameHeight = 480;

#define JNI(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_weldedor_i2r_mimas_Snap2Tell_##name(JNIEnv* env, jobject self

static std::string str(JNIEnv* env, jstring s) {
	const char* c = env->GetStringUTFChars(s, nullptr);
	std::string r(c);
	env->ReleaseStringUTFChars(s, c);
	return r;
}

static std::vector<uchar> bytes(JNIEnv* env, jbyteArray a) {
	std::vector<uchar> r(env->GetArrayLength(a));
	env->GetByteArrayRegion(a, 0, r.size(), (jbyte*) r.data());
	return r;
}

static Thumb thumbnail(const cv::Mat& grey) {
	Thumb r{cv::Mat(), grey.size()};
	cv::resize(grey, r.t, cv::Size(32, 32), 0, 0, cv::INTER_AREA);
	r.t.convertTo(r.t, CV_32F);
	r.t -= cv::mean(r.t)[0];
	double n = cv::norm(r.t);
	if (n > 0) r.t /= n;
	return r;
}

static double rbf(const Thumb& a, const Thumb& b) {
	double d = cv::norm(a.t, b.t);
	return std::exp(-d * d);
}

// Where the first image stands against the second, in the second image's pixels.
static cv::Point2d shift(const Thumb& a, const Thumb& b) {
	cv::Point2d s = cv::phaseCorrelate(b.t, a.t);
	return cv::Point2d(s.x * b.size.width / 32, s.y * b.size.height / 32);
}

static double km(double lat1, double lon1, double lat2, double lon2) {
	double r = M_PI / 180, a = std::pow(std::sin((lat2 - lat1) * r / 2), 2)
		+ std::cos(lat1 * r) * std::cos(lat2 * r) * std::pow(std::sin((lon2 - lon1) * r / 2), 2);
	return 2 * 6371 * std::asin(std::sqrt(a));
}

// The classes whose score passes (fixed, else their own threshold, else the global one), best first.
static std::vector<Match> rank(const Snap& s, const Model& m, const double* fixed = nullptr) {
	std::vector<double> scores;
	for (const Class& c : m) {
		double best = 0, sum = 0;
		for (const Image& i : c.images) {
			double v = rbf(s.thumb, i.thumb);
			best = std::max(best, v);
			sum += v;
		}
		double v = searchMethod == 3 ? sum / c.images.size() : best;
		if (s.useGps && c.hasGps) {
			double d = km(s.lat, s.lon, c.lat, c.lon);
			v *= gpsMethod == 2 || gpsMethod == 3 ? std::exp(-d / gpsG) : gpsG / (gpsG + d);
		}
		scores.push_back(v);
	}
	std::vector<Match> r;
	for (size_t i = 0; i < m.size(); i++) {
		double v = scores[i];
		if (weightingMethod == 1)
			v /= std::count_if(scores.begin(), scores.end(),
				[&](double o) { return std::round(o * 1000) == std::round(scores[i] * 1000); });
		double t = fixed ? *fixed : m[i].threshold >= 0 ? m[i].threshold : threshold;
		if (v >= t) r.push_back({(int) i, m[i].key, v});
	}
	std::stable_sort(r.begin(), r.end(), [](const Match& a, const Match& b) { return a.score > b.score; });
	return r;
}

static Class* findClass(Model& m, const std::string& key) {
	for (Class& c : m)
		if (c.key == key) return &c;
	return nullptr;
}

static bool readModel(const std::string& dir, Model& m) {
	std::ifstream in(dir + "/snap2tell.model");
	size_t classes, images;
	if (!(in >> classes)) return false;
	m.assign(classes, Class());
	for (Class& c : m) {
		std::getline(in >> std::ws, c.key);
		in >> c.hasGps >> c.lat >> c.lon >> c.threshold >> images;
		c.images.resize(images);
		for (Image& i : c.images) {
			std::getline(in >> std::ws, i.key);
			i.thumb.t.create(32, 32, CV_32F);
			in >> i.thumb.size.width >> i.thumb.size.height;
			for (float& v : cv::Mat_<float>(i.thumb.t)) in >> v;
		}
	}
	return !in.fail();
}

static int addSnap(const cv::Mat& grey) {
	snaps[nextSnapId].thumb = thumbnail(grey);
	return nextSnapId++;
}

// A camera frame: its first width*height bytes are the grey image (the Y plane of NV21).
static int addCameraFrame(JNIEnv* env, jbyteArray yuv, jint len, jint width, jint height) {
	std::vector<uchar> data = bytes(env, yuv);
	if (std::min<size_t>(len, data.size()) < (size_t) width * height) return -1;
	frame = std::move(data);
	frameWidth = width;
	frameHeight = height;
	return addSnap(cv::Mat(height, width, CV_8UC1, frame.data()));
}

JNI(jstring, getVersion)) {
	return env->NewStringUTF("Snap2Tell stand-in, OpenCV " CV_VERSION);
}

JNI(jboolean, nativeIsFunctionSupported), jint id) {
	jclass system = env->FindClass("java/lang/System");
	jmethodID get = env->GetStaticMethodID(system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (jstring) env->CallStaticObjectMethod(system, get, env->NewStringUTF("snap2tell.unsupported"));
	if (value) {
		std::stringstream list(str(env, value));
		for (std::string item; std::getline(list, item, ',');)
			if (item == std::to_string(id)) return false;
	}
	return id >= 1 && id <= 9;
}

JNI(jboolean, nativeCreateModel), jstring zipFile, jstring classInfo) {
	model.clear();
	if (!zipFile) return true;
	int error;
	zip_t* z = zip_open(str(env, zipFile).c_str(), ZIP_RDONLY, &error);
	if (!z) return false;
	for (zip_int64_t i = 0; i < zip_get_num_entries(z, 0); i++) {
		zip_stat_t st;
		zip_stat_index(z, i, 0, &st);
		std::string name = st.name;
		size_t slash = name.find('/');
		if (slash == std::string::npos) continue;
		std::vector<uchar> data(st.size);
		zip_file_t* f = zip_fopen_index(z, i, 0);
		zip_fread(f, data.data(), data.size());
		zip_fclose(f);
		cv::Mat img = data.empty() ? cv::Mat() : cv::imdecode(data, cv::IMREAD_GRAYSCALE);
		if (img.empty()) continue;
		std::string key = name.substr(0, slash), image = name.substr(slash + 1);
		Class* c = findClass(model, key);
		if (!c) {
			model.push_back(Class());
			c = &model.back();
			c->key = key;
		}
		c->images.push_back({image.substr(0, image.rfind('.')), thumbnail(img)});
	}
	zip_close(z);
	if (classInfo) {
		std::ifstream in(str(env, classInfo));
		std::string key;
		double lat, lon;
		while (in >> key >> lat >> lon)
			if (Class* c = findClass(model, key)) {
				c->hasGps = true;
				c->lat = lat;
				c->lon = lon;
			}
	}
	return !model.empty();
}

JNI(void, nativeReleaseModel)) { model.clear(); }

JNI(void, nativeServerReleaseModel)) { server.clear(); }

JNI(void, nativeSaveModel), jstring dir) {
	std::ofstream out(str(env, dir) + "/snap2tell.model");
	out.precision(9);
	out << model.size() << "\n";
	for (const Class& c : model) {
		out << c.key << "\n" << c.hasGps << " " << c.lat << " " << c.lon << " " << c.threshold << " "
			<< c.images.size() << "\n";
		for (const Image& i : c.images) {
			out << i.key << "\n" << i.thumb.size.width << " " << i.thumb.size.height;
			for (float v : cv::Mat_<float>(i.thumb.t)) out << " " << v;
			out << "\n";
		}
	}
}

// Replaces that model with the saved one: the number of classes, -1 when unreadable.
static jint loadInto(Model& into, JNIEnv* env, jstring path) {
	Model m;
	if (!readModel(str(env, path), m)) return -1;
	into = std::move(m);
	return into.size();
}

JNI(jint, nativeLoadModel), jstring path) { return loadInto(model, env, path); }

JNI(jint, nativeServerLoadModel), jstring path) { return loadInto(server, env, path); }

JNI(jint, nativeAddModelToModel), jstring path) {
	Model m;
	if (!readModel(str(env, path), m)) return -1;
	for (const Class& c : m) {
		Class* known = findClass(model, c.key);
		if (known)
			known->images.insert(known->images.end(), c.images.begin(), c.images.end());
		else
			model.push_back(c);
	}
	return model.size();
}

JNI(void, nativeRemoveImageFromModel), jstring classKey, jstring imageKey) {
	std::string key = str(env, classKey), image = str(env, imageKey);
	Class* c = findClass(model, key);
	if (!c) return;
	std::erase_if(c->images, [&](const Image& i) { return i.key == image; });
	if (c->images.empty())
		std::erase_if(model, [&](const Class& o) { return o.key == key; });
}

JNI(void, nativeSetThreshold), jdouble t) { threshold = t; }

JNI(jboolean, nativeSetThresholdClass), jdouble t, jstring className) {
	Class* c = findClass(model, str(env, className));
	if (!c) return false;
	c->threshold = t;
	return true;
}

JNI(jdouble, nativeTuneThreshold), jstring imageClass, jstring ncInfo) {
	struct Seen { bool positive, right; double score; };  // right: the best class is the true one
	std::vector<Seen> seen;
	const double none = -INFINITY;
	std::error_code error;  // an unreadable folder holds no image
	for (const auto& folder : std::filesystem::directory_iterator(str(env, imageClass), error)) {
		if (!folder.is_directory()) continue;
		std::string key = folder.path().filename();
		for (const auto& file : std::filesystem::directory_iterator(folder.path(), error)) {
			cv::Mat img = cv::imread(file.path(), cv::IMREAD_GRAYSCALE);
			if (img.empty()) continue;
			Snap s;
			s.thumb = thumbnail(img);
			std::vector<Match> r = rank(s, model, &none);
			seen.push_back({findClass(model, key) != nullptr, !r.empty() && r[0].key == key, r.empty() ? none : r[0].score});
		}
	}
	if (seen.empty()) return -1;
	int most = -1;
	double chosen = 0;  // the lowest of the scores that make the most right decisions
	for (const Seen& candidate : seen) {
		int right = 0;
		for (const Seen& s : seen)
			right += s.positive ? s.right && s.score >= candidate.score : s.score < candidate.score;
		if (right > most || (right == most && candidate.score < chosen)) {
			most = right;
			chosen = candidate.score;
		}
	}
	return threshold = chosen;
}

JNI(void, nativeSetGPSDistanceParameter), jdouble g) { gpsG = g; }

JNI(jdouble, nativeTuneGPSDistanceParameter)) {
	double largest = -1;
	for (const Class& a : model)
		for (const Class& b : model)
			if (&a != &b && a.hasGps && b.hasGps) largest = std::max(largest, km(a.lat, a.lon, b.lat, b.lon));
	if (largest >= 0) gpsG = largest;
	return gpsG;
}

JNI(void, nativeSetGPSMethod), jint method) { gpsMethod = method; }

JNI(void, nativeSetImageSearchMethod), jint method) { searchMethod = method; }

JNI(void, nativeSetScoreWeightingMethod), jint method) { weightingMethod = method; }

JNI(jint, nativeSetSnapImagePath), jstring file) {
	cv::Mat img = cv::imread(str(env, file), cv::IMREAD_GRAYSCALE);
	return img.empty() ? -1 : addSnap(img);
}

JNI(jint, nativeSetSnapImage), jbyteArray image, jint width, jint height, jboolean gray) {
	std::vector<uchar> data = bytes(env, image);
	cv::Mat img(height, width, gray ? CV_8UC1 : CV_8UC3, data.data());
	if (!gray) cv::cvtColor(img, img, cv::COLOR_RGB2GRAY);
	return addSnap(img);
}

JNI(jint, nativeSetSnapImageCamera), jbyteArray yuv, jint len, jint width, jint height, jboolean gray) {
	return addCameraFrame(env, yuv, len, width, height);
}

JNI(jint, nativeSetImage), jbyteArray yuv, jint len, jint width, jint height, jboolean useRGBCam) {
	return addCameraFrame(env, yuv, len, width, height);
}

JNI(jint, nativeSetSnapCroppedImageCamera), jbyteArray yuv, jint width, jint height, jint x, jint y,
		jint cropWidth, jint cropHeight) {
	if (x < 0 || y < 0 || cropWidth <= 0 || cropHeight <= 0 || x + cropWidth > width || y + cropHeight > height)
		return -1;
	std::vector<uchar> data = bytes(env, yuv);
	return addSnap(cv::Mat(height, width, CV_8UC1, data.data())(cv::Rect(x, y, cropWidth, cropHeight)));
}

JNI(jint, nativeReleaseSnapImage), jint id) { return snaps.erase(id) ? 0 : -1; }

JNI(void, nativeSetGpsInfo), jint id, jboolean useGps, jdouble lat, jdouble lon) {
	auto s = snaps.find(id);
	if (s == snaps.end()) return;
	s->second.useGps = useGps;
	s->second.lat = lat;
	s->second.lon = lon;
}

JNI(jint, nativeImageQuerySnap), jint id) {
	auto s = snaps.find(id);
	if (s == snaps.end()) return -1;
	s->second.ranking = rank(s->second, model);
	return s->second.ranking.empty() ? -1 : s->second.ranking[0].label;
}

JNI(jint, nativeNumOfClassesMatched), jint id) {
	auto s = snaps.find(id);
	return s == snaps.end() ? 0 : s->second.ranking.size();
}

static const Match* matchAt(jint id, jint index) {
	auto s = snaps.find(id);
	if (s == snaps.end() || index < 0 || index >= (jint) s->second.ranking.size()) return nullptr;
	return &s->second.ranking[index];
}

JNI(jstring, nativeGetClassKeyByIndex), jint id, jint index, jint sortIfSet) {
	const Match* m = matchAt(id, index);
	return m ? env->NewStringUTF(m->key.c_str()) : nullptr;
}

JNI(jdouble, nativeGetClassScoreByIndex), jint id, jint index) {
	const Match* m = matchAt(id, index);
	return m ? m->score : -1;
}

JNI(jint, nativeImageQueryRemote), jint id, jdouble t, jdoubleArray poseMatrix) {
	auto s = snaps.find(id);
	if (s == snaps.end()) return -1;
	s->second.ranking = rank(s->second, server, &t);
	if (s->second.ranking.empty()) return -1;
	const Class& c = server[s->second.ranking[0].label];
	const Image* best = nullptr;
	double bestScore = -1;
	for (const Image& i : c.images) {
		double v = rbf(s->second.thumb, i.thumb);
		if (v > bestScore) {
			best = &i;
			bestScore = v;
		}
	}
	cv::Point2d d = shift(s->second.thumb, best->thumb);
	double p[12] = {1, 0, 0, d.x, 0, 1, 0, d.y, 0, 0, 1, 0};
	env->SetDoubleArrayRegion(poseMatrix, 0, 12, p);
	return s->second.ranking[0].label;
}

JNI(jint, nativeSetModel), jint id, jdoubleArray poseMatrix) {
	auto s = snaps.find(id);
	if (s == snaps.end()) return -1;
	tracking = true;
	trackThumb = s->second.thumb;
	env->GetDoubleArrayRegion(poseMatrix, 0, 12, trackPose);
	trackKey = s->second.ranking.empty() ? "" : s->second.ranking[0].key;
	return 0;
}

JNI(jint, nativeImageQueryTrack), jint id, jdouble t) {
	auto s = snaps.find(id);
	if (!tracking || s == snaps.end() || rbf(s->second.thumb, trackThumb) < t) return -1;
	cv::Point2d d = shift(s->second.thumb, trackThumb);
	std::copy(trackPose, trackPose + 12, pose);
	pose[3] += d.x;
	pose[7] += d.y;
	return 0;
}

JNI(void, nativeImageStopTrack)) {
	tracking = false;
	trackKey.clear();
	std::copy(IDENTITY, IDENTITY + 12, pose);
}

JNI(void, nativeGetPoseMatrix), jdoubleArray out) { env->SetDoubleArrayRegion(out, 0, 12, pose); }

JNI(jstring, nativeGetTrackObjectKey)) { return env->NewStringUTF(trackKey.c_str()); }

JNI(void, nativeConvertYUV420toRGB), jbyteArray yuv, jint width, jint height, jbyteArray rgb) {
	std::vector<uchar> data = bytes(env, yuv);
	cv::Mat out;
	cv::cvtColor(cv::Mat(height * 3 / 2, width, CV_8UC1, data.data()), out, cv::COLOR_YUV2RGB_NV21);
	env->SetByteArrayRegion(rgb, 0, out.total() * out.channels(), (jbyte*) out.data);
}

JNI(void, nativeConvertYUV420toColorSpace), jbyteArray yuv, jint width, jint height, jbyteArray out,
		jint size, jint code) {
	std::vector<uchar> data = bytes(env, yuv);
	cv::Mat result;
	cv::cvtColor(cv::Mat(height * 3 / 2, width, CV_8UC1, data.data()), result, code);
	size_t n = std::min({(size_t) size, (size_t) env->GetArrayLength(out), result.total() * result.elemSize()});
	env->SetByteArrayRegion(out, 0, n, (jbyte*) result.data);
}

JNI(jlong, nativeCameraFrameBuffer)) { return frame.empty() ? 0 : (jlong) frame.data(); }

JNI(jdoubleArray, getCameraIntrinsicParams)) {
	double p[4] = {(double) frameWidth, (double) frameWidth, frameWidth / 2.0, frameHeight / 2.0};
	jdoubleArray r = env->NewDoubleArray(4);
	env->SetDoubleArrayRegion(r, 0, 4, p);
	return r;
}
