/*
 * Stand-in for the device's native push engine (libhpe.so). It is not the real engine: it keeps a
 * table of registrations, derives each registration id from the app id, the account id and the
 * current push server, and answers the Java side through HpnsPlatformAdapter on the calling
 * thread, the way the engine does. It talks to no server. Each call it takes is printed as one
 * line on stderr.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_APPS 64
#define REG_ID_LEN 17

struct registration {
	int appId;
	char accountId[128];
	char regId[REG_ID_LEN];
};

static struct registration regs[MAX_APPS];
static int regCount;
static char serverDns[256];
static char serverIp[64];
static int serverPort, serverPortNum, serverTcpPort;
static int resolvedIp;
static int networkFlag;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void copyString(JNIEnv *env, jstring src, char *dst, size_t size)
{
	dst[0] = '\0';
	if (src == NULL)
		return;
	const char *chars = (*env)->GetStringUTFChars(env, src, NULL);
	snprintf(dst, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, src, chars);
}

/* a.b.c.d as a<<24 | b<<16 | c<<8 | d, 0 for anything else */
static unsigned int ip2Long(const char *ip)
{
	unsigned int a, b, c, d;
	char rest;
	if (sscanf(ip, "%u.%u.%u.%u%c", &a, &b, &c, &d, &rest) != 4 || a > 255 || b > 255
			|| c > 255 || d > 255)
		return 0;
	return a << 24 | b << 16 | c << 8 | d;
}

/* FNV-1a over the app, the account and the server, as 16 hex digits */
static void computeRegId(const struct registration *reg, char *out)
{
	char key[1024];
	unsigned long long hash = 14695981039346656037ULL;
	snprintf(key, sizeof key, "%d|%s|%s|%s|%d|%d|%d", reg->appId, reg->accountId, serverDns,
			serverIp, serverPort, serverPortNum, serverTcpPort);
	for (const char *p = key; *p; p++) {
		hash ^= (unsigned char) *p;
		hash *= 1099511628211ULL;
	}
	snprintf(out, REG_ID_LEN, "%016llx", hash);
}

static struct registration *findRegistration(int appId)
{
	for (int i = 0; i < regCount; i++)
		if (regs[i].appId == appId)
			return &regs[i];
	return NULL;
}

static void answer(JNIEnv *env, int msgId, int appId, const char *regId, int code)
{
	jclass infoClass = (*env)->FindClass(env, "com/torlazo/hpe/struct/SHpnsRegInfo");
	jclass platform = (*env)->FindClass(env, "com/torlazo/hpe/jni/HpnsPlatformAdapter");
	if (infoClass == NULL || platform == NULL)
		return;
	jmethodID init = (*env)->GetMethodID(env, infoClass, "<init>",
			"(IILjava/lang/String;ILjava/lang/String;)V");
	jmethodID send = (*env)->GetStaticMethodID(env, platform, "SendNotificationToNS",
			"(Ljava/lang/Object;)V");
	jstring jRegId = regId ? (*env)->NewStringUTF(env, regId) : NULL;
	jobject info = (*env)->NewObject(env, infoClass, init, msgId, appId, jRegId, code, NULL);
	(*env)->CallStaticVoidMethod(env, platform, send, info);
}

JNIEXPORT void JNICALL Java_com_torlazo_hpe_jni_HpnsEngineAdapter_nmSystemInit(JNIEnv *env, jobject self)
{
	fprintf(stderr, "hpe-stub: nmSystemInit\n");
	pthread_mutex_lock(&lock);
	regCount = 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_torlazo_hpe_jni_HpnsEngineAdapter_nmsSystemDestroy(JNIEnv *env, jobject self)
{
	fprintf(stderr, "hpe-stub: nmsSystemDestroy\n");
	pthread_mutex_lock(&lock);
	regCount = 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_torlazo_hpe_jni_HpnsEngineAdapter_nmsSendAuthReqToEngine(JNIEnv *env, jobject self,
		jint appId, jstring accountId)
{
	char regId[REG_ID_LEN];
	pthread_mutex_lock(&lock);
	struct registration *reg = findRegistration(appId);
	if (reg == NULL && regCount < MAX_APPS)
		reg = &regs[regCount++];
	if (reg == NULL) {
		pthread_mutex_unlock(&lock);
		fprintf(stderr, "hpe-stub: nmsSendAuthReqToEngine(%d) table full\n", appId);
		answer(env, 1, appId, NULL, 101);
		return;
	}
	reg->appId = appId;
	copyString(env, accountId, reg->accountId, sizeof reg->accountId);
	computeRegId(reg, reg->regId);
	memcpy(regId, reg->regId, REG_ID_LEN);
	fprintf(stderr, "hpe-stub: nmsSendAuthReqToEngine(%d, %s) -> %s\n", appId, reg->accountId, regId);
	pthread_mutex_unlock(&lock);
	answer(env, 1, appId, regId, 0);
}

JNIEXPORT void JNICALL Java_com_torlazo_hpe_jni_HpnsEngineAdapter_nmsSendUnReqToEngine(JNIEnv *env, jobject self,
		jint appId, jstring accountId)
{
	char regId[REG_ID_LEN] = "";
	pthread_mutex_lock(&lock);
	struct registration *reg = findRegistration(appId);
	if (reg != NULL) {
		memcpy(regId, reg->regId, REG_ID_LEN);
		*reg = regs[--regCount];
	}
	pthread_mutex_unlock(&lock);
	fprintf(stderr, "hpe-stub: nmsSendUnReqToEngine(%d) %s\n", appId, reg ? "forgotten" : "not registered");
	answer(env, 3, appId, reg ? regId : NULL, reg ? 0 : 1);
}

JNIEXPORT jstring JNICALL Java_com_torlazo_hpe_jni_HpnsEngineAdapter_nmsQueryRegIdViaAppId(JNIEnv *env, jobject self,
		jint appId)
{
	char regId[REG_ID_LEN];
	pthread_mutex_lock(&lock);
	struct registration *reg = findRegistration(appId);
	if (reg != NULL)
		memcpy(regId, reg->regId, REG_ID_LEN);
	pthread_mutex_unlock(&lock);
	fprintf(stderr, "hpe-stub: nmsQueryRegIdViaAppId(%d) -> %s\n", appId, reg ? regId : "null");
	return reg ? (*env)->NewStringUTF(env, regId) : NULL;
}

JNIEXPORT void JNICALL Java_com_torlazo_hpe_jni_HpnsEngineAdapter_nmsRestPushSeverInfo(JNIEnv *env, jobject self,
		jstring dns, jstring ip, jint port, jint portNum, jint tcpPort)
{
	struct registration changed[MAX_APPS];
	int changedCount = 0;
	pthread_mutex_lock(&lock);
	copyString(env, dns, serverDns, sizeof serverDns);
	copyString(env, ip, serverIp, sizeof serverIp);
	serverPort = port;
	serverPortNum = portNum;
	serverTcpPort = tcpPort;
	resolvedIp = 0;
	fprintf(stderr, "hpe-stub: nmsRestPushSeverInfo(%s, %s, %d, %d, %d)\n", serverDns, serverIp,
			port, portNum, tcpPort);
	for (int i = 0; i < regCount; i++) {
		char regId[REG_ID_LEN];
		computeRegId(&regs[i], regId);
		if (strcmp(regId, regs[i].regId) != 0) {
			memcpy(regs[i].regId, regId, REG_ID_LEN);
			changed[changedCount++] = regs[i];
		}
	}
	pthread_mutex_unlock(&lock);

	if (dns != NULL && (*env)->GetStringUTFLength(env, dns) > 0) {
		jclass platform = (*env)->FindClass(env, "com/torlazo/hpe/jni/HpnsPlatformAdapter");
		jmethodID resolve = (*env)->GetStaticMethodID(env, platform, "getIpViaDNS",
				"(Ljava/lang/String;)V");
		(*env)->CallStaticVoidMethod(env, platform, resolve, dns);
	}
	for (int i = 0; i < changedCount; i++)
		answer(env, 4, changed[i].appId, changed[i].regId, 0);
}

JNIEXPORT void JNICALL Java_com_torlazo_hpe_jni_HpnsEngineAdapter_nmsProcessDnsResult(JNIEnv *env, jobject self,
		jint ip)
{
	fprintf(stderr, "hpe-stub: nmsProcessDnsResult(%u)\n", (unsigned int) ip);
	pthread_mutex_lock(&lock);
	resolvedIp = ip;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_torlazo_hpe_jni_HpnsEngineAdapter_nmsProcessNetworkStatechanged(JNIEnv *env,
		jobject self, jint flag)
{
	fprintf(stderr, "hpe-stub: nmsProcessNetworkStatechanged(%d)\n", flag);
	pthread_mutex_lock(&lock);
	networkFlag = flag;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_torlazo_hpe_jni_HpnsEngineAdapter_nmsSendTimerMsgToEngine(JNIEnv *env, jobject self,
		jint timerId)
{
	fprintf(stderr, "hpe-stub: nmsSendTimerMsgToEngine(%d)\n", timerId);
}

JNIEXPORT jint JNICALL Java_com_torlazo_hpe_jni_HpnsEngineAdapter_nmsGetStatus(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	int flag = networkFlag;
	pthread_mutex_unlock(&lock);
	fprintf(stderr, "hpe-stub: nmsGetStatus -> %d\n", flag);
	return flag;
}

JNIEXPORT jint JNICALL Java_com_torlazo_hpe_jni_HpnsEngineAdapter_nmsGetServerIP(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	int ip = resolvedIp != 0 ? resolvedIp : (int) ip2Long(serverIp);
	pthread_mutex_unlock(&lock);
	fprintf(stderr, "hpe-stub: nmsGetServerIP -> %u\n", (unsigned int) ip);
	return ip;
}

JNIEXPORT jint JNICALL Java_com_torlazo_hpe_jni_HpnsEngineAdapter_nmsGetServerPort(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	int port = serverTcpPort;
	pthread_mutex_unlock(&lock);
	fprintf(stderr, "hpe-stub: nmsGetServerPort -> %d\n", port);
	return port;
}

JNIEXPORT jint JNICALL Java_com_torlazo_hpe_jni_HpnsEngineAdapter_nmsGetchannelId(JNIEnv *env, jobject self)
{
	fprintf(stderr, "hpe-stub: nmsGetchannelId\n");
	return 1;
}

JNIEXPORT jstring JNICALL Java_com_torlazo_hpe_jni_HpnsEngineAdapter_nmsGetVersion(JNIEnv *env, jobject self)
{
	fprintf(stderr, "hpe-stub: nmsGetVersion\n");
	return (*env)->NewStringUTF(env, "hpe-stub 1.0");
}

JNIEXPORT jstring JNICALL Java_com_torlazo_hpe_jni_HpnsEngineAdapter_nmsGetHID(JNIEnv *env, jobject self)
{
	fprintf(stderr, "hpe-stub: nmsGetHID\n");
	return (*env)->NewStringUTF(env, "STUB0001");
}

JNIEXPORT jint JNICALL Java_com_torlazo_hpe_jni_HpnsEngineAdapter_nmsGetMajorVersion(JNIEnv *env, jobject self)
{
	fprintf(stderr, "hpe-stub: nmsGetMajorVersion\n");
	return 1;
}

JNIEXPORT jint JNICALL Java_com_torlazo_hpe_jni_HpnsEngineAdapter_nmsGetMinorVersion(JNIEnv *env, jobject self)
{
	fprintf(stderr, "hpe-stub: nmsGetMinorVersion\n");
	return 0;
}
