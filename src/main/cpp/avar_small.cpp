// The native library that CldWrapper.initNativeLibSmall loads (libWeldabex_avarSmall.so):
// file hashing (xxHash), text encoding detection (uchardet), language detection (CLD2),
// the pronunciation rules table and its replacements (PCRE2, UTF-16), tag stripping and the
// joining of recorded speech pieces into one WAV file.
#include <jni.h>

#define PCRE2_CODE_UNIT_WIDTH 16
#include <pcre2.h>
#include <uchardet/uchardet.h>
#include <xxhash.h>
#include <cld2/public/compact_lang_det.h>

#include <dirent.h>
#include <sys/stat.h>
#include <unistd.h>

#include <algorithm>
#include <cctype>
#include <cmath>
#include <cstdio>
#include <cstring>
#include <string>
#include <vector>

namespace CLD2 { const char* LanguageCode(Language lang); }

typedef std::u16string u16;

static jobject gContext = nullptr;

// ---- string conversions ----

static u16 jToU16(JNIEnv* env, jstring s) {
    if (!s) return u16();
    const jchar* c = env->GetStringChars(s, nullptr);
    u16 r(reinterpret_cast<const char16_t*>(c), env->GetStringLength(s));
    env->ReleaseStringChars(s, c);
    return r;
}

static jstring u16ToJ(JNIEnv* env, const u16& s) {
    return env->NewString(reinterpret_cast<const jchar*>(s.data()), (jsize) s.size());
}

static std::string u16ToUtf8(const u16& s) {
    std::string out;
    for (size_t i = 0; i < s.size(); ++i) {
        uint32_t c = s[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < s.size() && s[i + 1] >= 0xDC00 && s[i + 1] < 0xE000)
            c = 0x10000 + ((c - 0xD800) << 10) + (s[++i] - 0xDC00);
        if (c < 0x80) out += (char) c;
        else if (c < 0x800) { out += (char) (0xC0 | (c >> 6)); out += (char) (0x80 | (c & 0x3F)); }
        else if (c < 0x10000) { out += (char) (0xE0 | (c >> 12)); out += (char) (0x80 | ((c >> 6) & 0x3F)); out += (char) (0x80 | (c & 0x3F)); }
        else { out += (char) (0xF0 | (c >> 18)); out += (char) (0x80 | ((c >> 12) & 0x3F)); out += (char) (0x80 | ((c >> 6) & 0x3F)); out += (char) (0x80 | (c & 0x3F)); }
    }
    return out;
}

static u16 utf8ToU16(const std::string& s) {
    u16 out;
    for (size_t i = 0; i < s.size();) {
        unsigned char b = s[i];
        uint32_t c; int n;
        if (b < 0x80) { c = b; n = 0; }
        else if ((b & 0xE0) == 0xC0) { c = b & 0x1F; n = 1; }
        else if ((b & 0xF0) == 0xE0) { c = b & 0x0F; n = 2; }
        else { c = b & 0x07; n = 3; }
        ++i;
        for (int k = 0; k < n && i < s.size(); ++k, ++i) c = (c << 6) | (s[i] & 0x3F);
        if (c >= 0x10000) {
            c -= 0x10000;
            out += (char16_t) (0xD800 + (c >> 10));
            out += (char16_t) (0xDC00 + (c & 0x3FF));
        } else out += (char16_t) c;
    }
    return out;
}

static std::string bytesOf(JNIEnv* env, jbyteArray a) {
    if (!a) return std::string();
    jsize n = env->GetArrayLength(a);
    std::string r((size_t) n, '\0');
    env->GetByteArrayRegion(a, 0, n, reinterpret_cast<jbyte*>(&r[0]));
    return r;
}

static std::string jToUtf8(JNIEnv* env, jstring s) { return u16ToUtf8(jToU16(env, s)); }

// The whole file's bytes into out; false when it cannot be opened.
static bool readFile(const std::string& path, std::string& out) {
    FILE* f = fopen(path.c_str(), "rb");
    if (!f) return false;
    out.clear();
    char buf[65536];
    size_t n;
    while ((n = fread(buf, 1, sizeof buf, f)) > 0) out.append(buf, n);
    fclose(f);
    return true;
}

// ---- context, hashing, encodings ----

extern "C" JNIEXPORT void JNICALL
Java_com_weldabex_ttssetup_CldWrapper_cacheContextNative(JNIEnv* env, jclass, jobject ctx) {
    if (gContext) env->DeleteGlobalRef(gContext);
    gContext = ctx ? env->NewGlobalRef(ctx) : nullptr;
}

extern "C" JNIEXPORT jstring JNICALL
Java_com_weldabex_ttssetup_CldWrapper_getFileXxHash(JNIEnv* env, jclass, jstring path) {
    if (!path) return env->NewStringUTF("");
    FILE* f = fopen(jToUtf8(env, path).c_str(), "rb");
    if (!f) return env->NewStringUTF("");
    XXH64_state_t* st = XXH64_createState();
    XXH64_reset(st, 0);
    char buf[65536];
    size_t n;
    while ((n = fread(buf, 1, sizeof buf, f)) > 0) XXH64_update(st, buf, n);
    bool err = ferror(f);
    fclose(f);
    unsigned long long h = XXH64_digest(st);
    XXH64_freeState(st);
    if (err) return env->NewStringUTF("");
    char out[17];
    snprintf(out, sizeof out, "%016llX", h);
    return env->NewStringUTF(out);
}

static std::string detectCharset(const std::string& data) {
    uchardet_t ud = uchardet_new();
    uchardet_handle_data(ud, data.data(), data.size());
    uchardet_data_end(ud);
    std::string cs = uchardet_get_charset(ud);
    uchardet_delete(ud);
    return cs;
}

extern "C" JNIEXPORT jstring JNICALL
Java_com_weldabex_ttssetup_CldWrapper_getTextEncodingNative(JNIEnv* env, jclass, jbyteArray bytes, jobject, jint) {
    std::string cs = detectCharset(bytesOf(env, bytes));
    return cs.empty() ? nullptr : env->NewStringUTF(cs.c_str());
}

// The charset an HTML document declares in a <meta> tag (charset=... or content="...; charset=..."),
// else the detected one.
extern "C" JNIEXPORT jstring JNICALL
Java_com_weldabex_ttssetup_CldWrapper_getHtmlEncodingNative(JNIEnv* env, jclass, jbyteArray bytes) {
    std::string data = bytesOf(env, bytes);
    std::string low(data);
    std::transform(low.begin(), low.end(), low.begin(), [](unsigned char c) { return (char) std::tolower(c); });
    for (size_t m = low.find("<meta"); m != std::string::npos; m = low.find("<meta", m + 5)) {
        size_t end = low.find('>', m);
        size_t c = low.find("charset", m);
        if (c == std::string::npos || (end != std::string::npos && c > end)) continue;
        c += 7;
        while (c < low.size() && (low[c] == ' ' || low[c] == '=' || low[c] == '"' || low[c] == '\'')) ++c;
        size_t e = c;
        while (e < low.size() && (std::isalnum((unsigned char) low[e]) || strchr("-_:.", low[e]))) ++e;
        if (e > c) return env->NewStringUTF(data.substr(c, e - c).c_str());
    }
    std::string cs = detectCharset(data);
    return cs.empty() ? nullptr : env->NewStringUTF(cs.c_str());
}

// ---- language detection: the top three as "code,percent,score" ----

static jobjectArray detect(JNIEnv* env, const std::string& utf8) {
    CLD2::Language lang3[3];
    int percent3[3];
    double score3[3];
    int textBytes = 0;
    bool reliable = false;
    CLD2::ExtDetectLanguageSummary(utf8.data(), (int) utf8.size(), true, nullptr, 0, CLD2::UNKNOWN_LANGUAGE,
                                   lang3, percent3, score3, &textBytes, &reliable);
    jobjectArray arr = env->NewObjectArray(3, env->FindClass("java/lang/String"), nullptr);
    for (int i = 0; i < 3; ++i) {
        char buf[64];
        snprintf(buf, sizeof buf, "%s,%d,%.0f", CLD2::LanguageCode(lang3[i]), percent3[i], score3[i]);
        env->SetObjectArrayElement(arr, i, env->NewStringUTF(buf));
    }
    return arr;
}

extern "C" JNIEXPORT jobjectArray JNICALL
Java_com_weldabex_ttssetup_CldWrapper_detectLangNative(JNIEnv* env, jclass, jstring text) {
    return detect(env, jToUtf8(env, text));
}

extern "C" JNIEXPORT jobjectArray JNICALL
Java_com_weldabex_ttssetup_CldWrapper_detectLangFromByteArrayNative(JNIEnv* env, jclass, jbyteArray data) {
    return detect(env, bytesOf(env, data));
}

// ---- pronunciation rules: configDir/replace-<iso3>.txt ----

struct Rule { std::string kind; u16 pat, repl; };
static std::vector<Rule> gRules;

// Reads a quoted field starting at s[i] == '"'; doubled quotes stand for one.
static bool readQuoted(const std::string& s, size_t& i, std::string& out) {
    if (i >= s.size() || s[i] != '"') return false;
    out.clear();
    for (++i; i < s.size(); ++i) {
        if (s[i] == '"') {
            if (i + 1 < s.size() && s[i + 1] == '"') { out += '"'; ++i; }
            else { ++i; return true; }
        } else out += s[i];
    }
    return false;
}

// Lines: optional '^' (case sensitive) or '*' (regular expression), none = case insensitive,
// then the quoted pattern and the quoted replacement.
extern "C" JNIEXPORT void JNICALL
Java_com_weldabex_ttssetup_CldWrapper_initExtractorNative(JNIEnv* env, jclass, jstring configDir, jstring iso3, jint, jstring, jint) {
    gRules.clear();
    std::string path = jToUtf8(env, configDir) + "/replace-" + jToUtf8(env, iso3) + ".txt";
    std::string all;
    if (!readFile(path, all)) return;
    if (all.compare(0, 3, "\xEF\xBB\xBF") == 0) all.erase(0, 3);
    size_t pos = 0;
    while (pos < all.size()) {
        size_t eol = all.find('\n', pos);
        std::string line = all.substr(pos, eol == std::string::npos ? std::string::npos : eol - pos);
        pos = (eol == std::string::npos) ? all.size() : eol + 1;
        if (!line.empty() && line.back() == '\r') line.pop_back();
        size_t i = 0;
        Rule r;
        r.kind = "i";
        if (i < line.size() && line[i] == '^') { r.kind = "s"; ++i; }
        else if (i < line.size() && line[i] == '*') { r.kind = "r"; ++i; }
        std::string p, s;
        if (!readQuoted(line, i, p)) continue;
        while (i < line.size() && (line[i] == ' ' || line[i] == '\t')) ++i;
        if (!readQuoted(line, i, s)) continue;
        r.pat = utf8ToU16(p);
        r.repl = utf8ToU16(s);
        gRules.push_back(r);
    }
}

extern "C" JNIEXPORT jobjectArray JNICALL
Java_com_weldabex_ttssetup_CldWrapper_getReplacementNative(JNIEnv* env, jclass, jint i) {
    if (i < 0 || (size_t) i >= gRules.size()) return nullptr;
    jobjectArray arr = env->NewObjectArray(3, env->FindClass("java/lang/String"), nullptr);
    env->SetObjectArrayElement(arr, 0, env->NewStringUTF(gRules[i].kind.c_str()));
    env->SetObjectArrayElement(arr, 1, u16ToJ(env, gRules[i].pat));
    env->SetObjectArrayElement(arr, 2, u16ToJ(env, gRules[i].repl));
    return arr;
}

// Java's replacement syntax ($1, \ escapes) in PCRE2's ($1, $$ for a literal $).
static u16 javaReplToPcre(const u16& r) {
    u16 out;
    for (size_t i = 0; i < r.size(); ++i) {
        if (r[i] == u'\\' && i + 1 < r.size()) {
            ++i;
            if (r[i] == u'$') out += u"$$"; else out += r[i];
        } else out += r[i];
    }
    return out;
}

// mode 0: literal, case sensitive; 1: literal, case insensitive; 2: regular expression.
extern "C" JNIEXPORT jstring JNICALL
Java_com_weldabex_ttssetup_CldWrapper_applyReplacementNative(JNIEnv* env, jclass, jstring str, jint mode, jstring srch, jstring repl) {
    u16 text = jToU16(env, str), pat = jToU16(env, srch), rep = jToU16(env, repl);
    if (pat.empty()) return u16ToJ(env, text);
    uint32_t copts = PCRE2_UTF;
    uint32_t sopts = PCRE2_SUBSTITUTE_GLOBAL | PCRE2_SUBSTITUTE_OVERFLOW_LENGTH;
    if (mode < 2) { copts |= PCRE2_LITERAL; sopts |= PCRE2_SUBSTITUTE_LITERAL; }
    else copts |= PCRE2_UCP;
    if (mode == 1) copts |= PCRE2_CASELESS;
    if (mode >= 2) rep = javaReplToPcre(rep);
    int err; PCRE2_SIZE erroff;
    pcre2_code* re = pcre2_compile((PCRE2_SPTR) pat.data(), pat.size(), copts, &err, &erroff, nullptr);
    if (!re) return u16ToJ(env, text);
    PCRE2_SIZE outLen = text.size() * 2 + 64;
    std::vector<PCRE2_UCHAR> out(outLen);
    int rc = pcre2_substitute(re, (PCRE2_SPTR) text.data(), text.size(), 0, sopts, nullptr, nullptr,
                              (PCRE2_SPTR) rep.data(), rep.size(), out.data(), &outLen);
    if (rc == PCRE2_ERROR_NOMEMORY) {
        out.resize(outLen);
        rc = pcre2_substitute(re, (PCRE2_SPTR) text.data(), text.size(), 0, sopts, nullptr, nullptr,
                              (PCRE2_SPTR) rep.data(), rep.size(), out.data(), &outLen);
    }
    pcre2_code_free(re);
    if (rc < 0) return u16ToJ(env, text);
    return u16ToJ(env, u16(reinterpret_cast<const char16_t*>(out.data()), outLen));
}

extern "C" JNIEXPORT jstring JNICALL
Java_com_weldabex_ttssetup_CldWrapper_stripTagsTrimNative(JNIEnv* env, jclass, jstring text) {
    u16 s = jToU16(env, text), out;
    bool inTag = false;
    for (char16_t c : s) {
        if (c == u'<') inTag = true;
        else if (c == u'>' && inTag) inTag = false;
        else if (!inTag) out += c;
    }
    size_t b = 0, e = out.size();
    while (b < e && out[b] <= u' ') ++b;
    while (e > b && out[e - 1] <= u' ') --e;
    return u16ToJ(env, out.substr(b, e - b));
}

// ---- recording: pieces in dir (WAV files and "SLMS"+ms silence markers) joined into one WAV ----

static std::string gRecDir, gRecOut;
static float gRecGain = 1.0f;

extern "C" JNIEXPORT jboolean JNICALL
Java_com_weldabex_ttssetup_CldWrapper_initSoundRecordingNative(JNIEnv* env, jclass, jstring dir, jstring outFile, jfloat gain) {
    gRecDir.clear();
    std::string d = jToUtf8(env, dir), o = jToUtf8(env, outFile);
    struct stat st;
    if (d.empty() || o.empty() || stat(d.c_str(), &st) != 0 || !S_ISDIR(st.st_mode) || access(d.c_str(), W_OK) != 0)
        return JNI_FALSE;
    size_t slash = o.rfind('/');
    std::string parent = slash == std::string::npos ? "." : (slash == 0 ? "/" : o.substr(0, slash));
    if (access(parent.c_str(), W_OK) != 0 || (stat(o.c_str(), &st) == 0 && S_ISDIR(st.st_mode)))
        return JNI_FALSE;
    gRecDir = d;
    gRecOut = o;
    gRecGain = gain > 0 ? gain : 1.0f;
    return JNI_TRUE;
}

static uint32_t le32(const unsigned char* p) { return p[0] | (p[1] << 8) | (p[2] << 16) | ((uint32_t) p[3] << 24); }
static uint16_t le16(const unsigned char* p) { return (uint16_t) (p[0] | (p[1] << 8)); }
static void put32(std::string& s, uint32_t v) { for (int i = 0; i < 4; ++i) s += (char) ((v >> (8 * i)) & 0xFF); }
static void put16(std::string& s, uint16_t v) { s += (char) (v & 0xFF); s += (char) (v >> 8); }

struct Piece { struct timespec t; std::string name; };

extern "C" JNIEXPORT void JNICALL
Java_com_weldabex_ttssetup_CldWrapper_finishSoundRecordingNative(JNIEnv*, jclass) {
    if (gRecDir.empty()) return;
    std::vector<Piece> pieces;
    if (DIR* d = opendir(gRecDir.c_str())) {
        while (dirent* e = readdir(d)) {
            std::string p = gRecDir + "/" + e->d_name;
            struct stat st;
            if (stat(p.c_str(), &st) == 0 && S_ISREG(st.st_mode))
                pieces.push_back({st.st_mtim, e->d_name});
        }
        closedir(d);
    }
    std::sort(pieces.begin(), pieces.end(), [](const Piece& a, const Piece& b) {
        if (a.t.tv_sec != b.t.tv_sec) return a.t.tv_sec < b.t.tv_sec;
        if (a.t.tv_nsec != b.t.tv_nsec) return a.t.tv_nsec < b.t.tv_nsec;
        return a.name < b.name;
    });
    uint16_t channels = 0, bits = 16;
    uint32_t rate = 0;
    std::string pcm;
    long pendingSilenceMs = 0;
    auto addSilence = [&](long ms) {
        size_t frames = (size_t) ((double) ms * rate / 1000.0);
        pcm.append(frames * channels * (bits / 8), '\0');
    };
    for (const Piece& pc : pieces) {
        std::string b;
        if (!readFile(gRecDir + "/" + pc.name, b)) continue;
        const unsigned char* u = reinterpret_cast<const unsigned char*>(b.data());
        if (b.size() >= 8 && b.compare(0, 4, "SLMS") == 0) {
            long ms = (long) (int32_t) (((uint32_t) u[4] << 24) | (u[5] << 16) | (u[6] << 8) | u[7]);
            if (ms <= 0) continue;
            if (rate) addSilence(ms); else pendingSilenceMs += ms;
            continue;
        }
        if (b.size() < 12 || b.compare(0, 4, "RIFF") != 0 || b.compare(8, 4, "WAVE") != 0) continue;
        uint16_t ch = 0, bps = 0; uint32_t sr = 0;
        for (size_t p = 12; p + 8 <= b.size();) {
            uint32_t len = le32(u + p + 4);
            size_t body = p + 8, avail = b.size() - body;
            if (len > avail) len = (uint32_t) avail;
            if (b.compare(p, 4, "fmt ") == 0 && len >= 16) {
                ch = le16(u + body + 2); sr = le32(u + body + 4); bps = le16(u + body + 14);
            } else if (b.compare(p, 4, "data") == 0 && ch) {
                if (!rate) {
                    channels = ch; rate = sr; bits = bps;
                    if (pendingSilenceMs) addSilence(pendingSilenceMs);
                }
                if (ch == channels && sr == rate && bps == bits) pcm.append(b, body, len);
                break;
            }
            p = body + len + (len & 1);
        }
    }
    if (!rate) { channels = 1; rate = 22050; bits = 16; if (pendingSilenceMs) addSilence(pendingSilenceMs); }
    if (bits == 16 && gRecGain != 1.0f) {
        for (size_t i = 0; i + 1 < pcm.size(); i += 2) {
            int16_t v = (int16_t) le16(reinterpret_cast<const unsigned char*>(pcm.data() + i));
            long s = std::lround(v * gRecGain);
            s = std::max(-32768L, std::min(32767L, s));
            pcm[i] = (char) (s & 0xFF);
            pcm[i + 1] = (char) ((s >> 8) & 0xFF);
        }
    }
    std::string h = "RIFF";
    put32(h, (uint32_t) (36 + pcm.size()));
    h += "WAVEfmt ";
    put32(h, 16); put16(h, 1); put16(h, channels); put32(h, rate);
    put32(h, rate * channels * (bits / 8)); put16(h, (uint16_t) (channels * (bits / 8))); put16(h, bits);
    h += "data";
    put32(h, (uint32_t) pcm.size());
    if (FILE* o = fopen(gRecOut.c_str(), "wb")) {
        fwrite(h.data(), 1, h.size(), o);
        fwrite(pcm.data(), 1, pcm.size(), o);
        fclose(o);
    }
    gRecDir.clear();
}
