/*
 * Stand-in for the PSQL engine behind jnibtrv: servers ($BTRV_ROOT, named ones under it) and their
 * databases are folders, a table is <table>.ddf ("type size flags" a column).
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

/* A native method of JNIBTRV: type, name, parameters after env and self */
#define FN(type, name, ...) JNIEXPORT type JNICALL Java_pervasive_database_JNIBTRV__1##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
enum { OP_CONNECT = 1, OP_DATA_PATH, OP_OPEN_DATABASE, OP_TABLE_NAMES, OP_TABLE_DDF_INFO };

static char dirs[16][4096]; /* open folders, by connection or database handle; "" is free */

static char *dir_of(jlong handle)
{
	return handle >= 0 && handle < 16 && dirs[handle][0] ? dirs[handle] : NULL;
}

/* Throws PsqlDDFOperationException */
static jint fail(JNIEnv *env, int operation, int errorCode)
{
	jclass c = (*env)->FindClass(env, "pervasive/database/PsqlDDFOperationException");
	(*env)->Throw(env, (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(II)V"), operation, errorCode));
	return -1;
}

static int is_dir(const char *path)
{
	struct stat st;
	return stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

/* Puts <dir>/<name><ext> in path, or dir where name is NULL; 0 where dir is NULL */
static int join(JNIEnv *env, char *path, const char *dir, jstring name, const char *ext)
{
	if (!dir)
		return 0;
	const char *chars = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
	snprintf(path, 4096, chars ? "%s/%s%s" : "%s", dir, chars, ext);
	if (chars)
		(*env)->ReleaseStringUTFChars(env, name, chars);
	return 1;
}

/* Opens the folder <dir>/<name> (dir where name is NULL) under a new handle */
static jint open_dir(JNIEnv *env, const char *dir, jstring name, int operation)
{
	char path[4096];
	if (!join(env, path, dir, name, "") || !is_dir(path))
		return fail(env, operation, ENOENT);
	for (int i = 0; i < 16; i++)
		if (!dirs[i][0]) {
			strcpy(dirs[i], path);
			return i;
		}
	return fail(env, operation, EMFILE);
}

/* The names in a handle's folder: with ext, of its files so named, less ext; else of its sub-folders */
static jobjectArray list(JNIEnv *env, jlong handle, const char *ext, int operation)
{
	char *dir = dir_of(handle), path[4096];
	struct dirent **entries;
	int n = dir ? scandir(dir, &entries, NULL, alphasort) : -1, count = 0;
	if (n < 0)
		return fail(env, operation, EBADF), NULL;
	char *found[n + 1];
	for (int i = 0; i < n; i++) {
		char *name = entries[i]->d_name, *dot = strrchr(name, '.');
		snprintf(path, sizeof path, "%s/%s", dir, name);
		if (name[0] != '.' && (ext ? dot && strcmp(dot, ext) == 0 : is_dir(path))) {
			if (ext)
				*dot = 0;
			found[count++] = name;
		}
	}
	jobjectArray names = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; i < n; free(entries[i++]))
		if (i < count)
			(*env)->SetObjectArrayElement(env, names, i, (*env)->NewStringUTF(env, found[i]));
	free(entries);
	return names;
}

FN(void, startPv)
{
}

/* Stopping the engine drops its connections */
FN(void, stopPv)
{
	memset(dirs, 0, sizeof dirs);
}

FN(jlong, connectServer, jstring server)
{
	const char *root = getenv("BTRV_ROOT");
	return open_dir(env, root ? root : ".", server, OP_CONNECT);
}

FN(void, disconnectServer, jlong connectionHandle)
{
	if (dir_of(connectionHandle))
		dirs[connectionHandle][0] = 0;
}

FN(jobjectArray, getDBNamesList, jlong connectionHandle)
{
	return list(env, connectionHandle, NULL, OP_CONNECT);
}

FN(jstring, getDataPath, jlong connectionHandle, jstring name)
{
	char path[4096];
	if (!join(env, path, dir_of(connectionHandle), name, "") || !is_dir(path))
		return fail(env, OP_DATA_PATH, ENOENT), NULL;
	return (*env)->NewStringUTF(env, path);
}

FN(jint, openDatabase, jlong connectionHandle, jstring dbName, jstring user, jstring pswd)
{
	return open_dir(env, dir_of(connectionHandle), dbName, OP_OPEN_DATABASE);
}

FN(void, closeDatabase, jint dbHandle)
{
	Java_pervasive_database_JNIBTRV__1disconnectServer(env, self, dbHandle);
}

FN(jobjectArray, getTableNames, jint dbHandle)
{
	return list(env, dbHandle, ".ddf", OP_TABLE_NAMES);
}

FN(jobject, getTableDDFInfo, jint dbHandle, jstring tableName)
{
	char path[4096];
	FILE *file = join(env, path, dir_of(dbHandle), tableName, ".ddf") ? fopen(path, "r") : NULL;
	jint values[256][3], n = 0;
	if (!file)
		return fail(env, OP_TABLE_DDF_INFO, ENOENT), NULL;
	while (n < 256 && fscanf(file, "%d %d %d", &values[n][0], &values[n][1], &values[n][2]) == 3)
		n++;
	fclose(file);
	jclass infoClass = (*env)->FindClass(env, "pervasive/database/TableDDFInfo");
	jclass columnClass = (*env)->FindClass(env, "pervasive/database/TableDDFInfo$ColumnInfo");
	const char *fields[] = { "type", "size", "flags" };
	jobjectArray columns = (*env)->NewObjectArray(env, n, columnClass, NULL);
	for (int i = 0; i < n; i++) {
		jobject column = (*env)->AllocObject(env, columnClass);
		for (int k = 0; k < 3; k++)
			(*env)->SetIntField(env, column, (*env)->GetFieldID(env, columnClass, fields[k], "I"), values[i][k]);
		(*env)->SetObjectArrayElement(env, columns, i, column);
	}
	jobject info = (*env)->AllocObject(env, infoClass);
	(*env)->SetObjectField(env, info, (*env)->GetFieldID(env, infoClass, "columnInfo", "[Lpervasive/database/TableDDFInfo$ColumnInfo;"), columns);
	return info;
}

/* Create 14, Open 0, Insert 2, Get First 12, Get Next 6, Close 1; the position block holds the file */
FN(jint, invoke, jshort operation, jbyteArray posBlock, jbyteArray dataBuffer, jint dataLength, jbyteArray keyBuffer, jshort keyLength, jint keyNumber, jshort lockBias, jbyteArray clientId, jobject result)
{
	FILE *file;
	jint status = 0, length;
	(*env)->GetByteArrayRegion(env, posBlock, 0, sizeof file, (jbyte *) &file);
	if (operation == 0 || operation == 14) {
		char name[1 << 15] = { 0 }; /* longer than any keyLength */
		(*env)->GetByteArrayRegion(env, keyBuffer, 0, keyLength, (jbyte *) name);
		if (!(file = fopen(name, operation ? "wb" : "r+b")))
			return 12;
		if (operation)
			return fclose(file), 0;
	} else if (operation != 1 && operation != 2 && operation != 6 && operation != 12)
		return 1;
	else if (!file)
		return 3;
	else if (operation == 1) {
		fclose(file);
		file = NULL;
	} else {
		jbyte *data = (*env)->GetByteArrayElements(env, dataBuffer, NULL);
		if (operation == 2) {
			fseek(file, 0, SEEK_END);
			fwrite(&dataLength, sizeof dataLength, 1, file);
			fwrite(data, 1, dataLength, file);
			fflush(file);
		} else if (fseek(file, 0, operation == 12 ? SEEK_SET : SEEK_CUR) || fread(&length, sizeof length, 1, file) != 1)
			status = 9;
		else if (length > dataLength) {
			fseek(file, -(long) sizeof length, SEEK_CUR);
			status = 22;
		} else {
			fread(data, 1, length, file);
			(*env)->SetIntField(env, result, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, result), "dataLength", "I"), length);
		}
		(*env)->ReleaseByteArrayElements(env, dataBuffer, data, 0);
		return status;
	}
	(*env)->SetByteArrayRegion(env, posBlock, 0, sizeof file, (jbyte *) &file);
	return 0;
}
