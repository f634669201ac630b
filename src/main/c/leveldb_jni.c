/*
 * LevelDB's natives over leveldb's C API (Debian's libleveldb-dev). A database handle is its
 * leveldb_t; an iterator handle is a node of the list of live iterators, so that closing a
 * database first deletes its iterators (leveldb aborts when a database closes under a live
 * iterator). A deleted iterator stays as a node that reads as empty until LevelDBIterator's
 * finalize destroys it. A 0 database handle (a closed LevelDB) does nothing. Errors from leveldb
 * are thrown as RuntimeException with leveldb's message.
 */
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>

#include <leveldb/c.h>

#include "jp_co_gallarix_hybridapp_LevelDB.h"

struct iterator {
    leveldb_iterator_t *it;
    leveldb_t *db;
    struct iterator *next;
};

/* Guards the list and every use of an iterator: finalizers run on their own thread. */
static pthread_mutex_t iterators_lock = PTHREAD_MUTEX_INITIALIZER;
static struct iterator *iterators;
static leveldb_readoptions_t *read_options;
static leveldb_writeoptions_t *write_options;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    read_options = leveldb_readoptions_create();
    write_options = leveldb_writeoptions_create();
    return JNI_VERSION_1_6;
}

/* Throws leveldb's error (if any) as a RuntimeException and frees it; true when there was one. */
static int throw_error(JNIEnv *env, char *err) {
    if (err == NULL) {
        return 0;
    }
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), err);
    leveldb_free(err);
    return 1;
}

static jbyteArray new_bytes(JNIEnv *env, const char *data, size_t length) {
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) length);
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) length, (const jbyte *) data);
    return bytes;
}

static void close_db(leveldb_t *db) {
    struct iterator **link;
    if (db == NULL) {
        return;
    }
    pthread_mutex_lock(&iterators_lock);
    for (link = &iterators; *link != NULL;) {
        struct iterator *node = *link;
        if (node->db == db) {
            leveldb_iter_destroy(node->it);
            node->it = NULL;
            node->db = NULL;
            *link = node->next;
        } else {
            link = &node->next;
        }
    }
    pthread_mutex_unlock(&iterators_lock);
    leveldb_close(db);
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeClose(JNIEnv *env, jobject self,
        jlong dbHandle) {
    close_db((leveldb_t *) (intptr_t) dbHandle);
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeDestroyInstance(JNIEnv *env, jobject self,
        jlong dbHandle) {
    close_db((leveldb_t *) (intptr_t) dbHandle);
}

JNIEXPORT jlong JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeCreateInstance(JNIEnv *env, jobject self,
        jstring databasePath, jobject options) {
    jclass cls = (*env)->GetObjectClass(env, options);
    leveldb_options_t *opts = leveldb_options_create();
    const char *path;
    char *err = NULL;
    leveldb_t *db;
#define FIELD(name, sig, Type) \
    (*env)->Get##Type##Field(env, options, (*env)->GetFieldID(env, cls, #name, sig))
    leveldb_options_set_create_if_missing(opts, FIELD(create_if_missing, "Z", Boolean));
    leveldb_options_set_error_if_exists(opts, FIELD(error_if_exists, "Z", Boolean));
    leveldb_options_set_paranoid_checks(opts, FIELD(paranoid_checks, "Z", Boolean));
    leveldb_options_set_write_buffer_size(opts, (size_t) FIELD(write_buffer_size, "J", Long));
    leveldb_options_set_max_open_files(opts, FIELD(max_open_files, "I", Int));
    leveldb_options_set_block_size(opts, (size_t) FIELD(block_size, "J", Long));
    leveldb_options_set_block_restart_interval(opts, FIELD(block_restart_interval, "I", Int));
    leveldb_options_set_max_file_size(opts, (size_t) FIELD(max_file_size, "J", Long));
    leveldb_options_set_compression(opts, FIELD(compression, "I", Int));
#undef FIELD
    path = (*env)->GetStringUTFChars(env, databasePath, NULL);
    db = leveldb_open(opts, path, &err);
    (*env)->ReleaseStringUTFChars(env, databasePath, path);
    leveldb_options_destroy(opts);
    throw_error(env, err);
    return (jlong) (intptr_t) db;
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativePut(JNIEnv *env, jobject self, jlong dbHandle,
        jbyteArray key, jbyteArray val) {
    jbyte *k, *v;
    char *err = NULL;
    if (dbHandle == 0) {
        return;
    }
    k = (*env)->GetByteArrayElements(env, key, NULL);
    v = (*env)->GetByteArrayElements(env, val, NULL);
    leveldb_put((leveldb_t *) (intptr_t) dbHandle, write_options, (const char *) k,
            (size_t) (*env)->GetArrayLength(env, key), (const char *) v,
            (size_t) (*env)->GetArrayLength(env, val), &err);
    (*env)->ReleaseByteArrayElements(env, val, v, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
    throw_error(env, err);
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeDelete(JNIEnv *env, jobject self, jlong dbHandle,
        jbyteArray key) {
    jbyte *k;
    char *err = NULL;
    if (dbHandle == 0) {
        return;
    }
    k = (*env)->GetByteArrayElements(env, key, NULL);
    leveldb_delete((leveldb_t *) (intptr_t) dbHandle, write_options, (const char *) k,
            (size_t) (*env)->GetArrayLength(env, key), &err);
    (*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
    throw_error(env, err);
}

/* A missing key (or a closed LevelDB) answers null. */
JNIEXPORT jbyteArray JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeGet(JNIEnv *env, jobject self,
        jlong dbHandle, jbyteArray key) {
    jbyte *k;
    char *err = NULL, *value;
    size_t length;
    jbyteArray result = NULL;
    if (dbHandle == 0) {
        return NULL;
    }
    k = (*env)->GetByteArrayElements(env, key, NULL);
    value = leveldb_get((leveldb_t *) (intptr_t) dbHandle, read_options, (const char *) k,
            (size_t) (*env)->GetArrayLength(env, key), &length, &err);
    (*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
    if (throw_error(env, err)) {
        return NULL;
    }
    if (value != NULL) {
        result = new_bytes(env, value, length);
        leveldb_free(value);
    }
    return result;
}

/* A closed LevelDB answers 0, which LevelDB.iterator turns into null. */
JNIEXPORT jlong JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeNewIterator(JNIEnv *env, jobject self,
        jlong dbHandle) {
    struct iterator *node;
    if (dbHandle == 0) {
        return 0;
    }
    node = malloc(sizeof *node);
    node->db = (leveldb_t *) (intptr_t) dbHandle;
    node->it = leveldb_create_iterator(node->db, read_options);
    leveldb_iter_seek_to_first(node->it);
    pthread_mutex_lock(&iterators_lock);
    node->next = iterators;
    iterators = node;
    pthread_mutex_unlock(&iterators_lock);
    return (jlong) (intptr_t) node;
}

JNIEXPORT void JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeDestroyIterator(JNIEnv *env, jobject self,
        jlong iteratorHandle) {
    struct iterator *node = (struct iterator *) (intptr_t) iteratorHandle, **link;
    pthread_mutex_lock(&iterators_lock);
    if (node->it != NULL) {
        for (link = &iterators; *link != node; link = &(*link)->next) {
        }
        *link = node->next;
        leveldb_iter_destroy(node->it);
    }
    pthread_mutex_unlock(&iterators_lock);
    free(node);
}

JNIEXPORT jboolean JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeIteratorHasNext(JNIEnv *env, jobject self,
        jlong iteratorHandle) {
    struct iterator *node = (struct iterator *) (intptr_t) iteratorHandle;
    jboolean valid;
    pthread_mutex_lock(&iterators_lock);
    valid = node->it != NULL && leveldb_iter_valid(node->it);
    pthread_mutex_unlock(&iterators_lock);
    return valid;
}

/* The entry at the iterator as a Map.Entry<byte[], byte[]>, then steps on; null past the end. */
JNIEXPORT jobject JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_nativeIteratorNext(JNIEnv *env, jobject self,
        jlong iteratorHandle) {
    struct iterator *node = (struct iterator *) (intptr_t) iteratorHandle;
    jbyteArray key = NULL, value = NULL;
    const char *data;
    size_t length;
    jclass cls;
    pthread_mutex_lock(&iterators_lock);
    if (node->it != NULL && leveldb_iter_valid(node->it)) {
        data = leveldb_iter_key(node->it, &length);
        key = new_bytes(env, data, length);
        data = leveldb_iter_value(node->it, &length);
        value = new_bytes(env, data, length);
        leveldb_iter_next(node->it);
    }
    pthread_mutex_unlock(&iterators_lock);
    if (key == NULL) {
        return NULL;
    }
    cls = (*env)->FindClass(env, "java/util/AbstractMap$SimpleImmutableEntry");
    return (*env)->NewObject(env, cls,
            (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/Object;Ljava/lang/Object;)V"), key, value);
}
