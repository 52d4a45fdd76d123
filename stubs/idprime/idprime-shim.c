/*
 * Stand-in for the PKCS#11 module of an "ID Prime MD" token: forwards every
 * call to SoftHSM (library from env IDPRIME_SHIM_TARGET, default
 * /usr/lib/softhsm/libsofthsm2.so) and differs only in C_GetTokenInfo, which
 * reports the model "ID Prime MD". Only C_GetFunctionList is exported; it
 * returns a copy of SoftHSM's function list with C_GetTokenInfo (and
 * C_GetFunctionList itself) replaced. Build with build.sh.
 */
#include <dlfcn.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <p11-kit/pkcs11.h>

#define DEFAULT_TARGET "/usr/lib/softhsm/libsofthsm2.so"
#define MODEL "ID Prime MD"

static CK_FUNCTION_LIST_PTR real;  /* SoftHSM's list */
static CK_FUNCTION_LIST shim;      /* copy handed out */
static CK_RV load_rv = CKR_GENERAL_ERROR;
static pthread_once_t once = PTHREAD_ONCE_INIT;

CK_RV C_GetFunctionList(CK_FUNCTION_LIST_PTR_PTR list)
    __attribute__((visibility("default")));

static CK_RV shim_GetTokenInfo(CK_SLOT_ID slot, CK_TOKEN_INFO_PTR info)
{
    CK_RV rv = real->C_GetTokenInfo(slot, info);
    if (rv == CKR_OK && info != NULL) {
        memset(info->model, ' ', sizeof(info->model));
        memcpy(info->model, MODEL, strlen(MODEL));
    }
    return rv;
}

static void load(void)
{
    const char *path = getenv("IDPRIME_SHIM_TARGET");
    if (path == NULL || *path == '\0')
        path = DEFAULT_TARGET;
    void *lib = dlopen(path, RTLD_NOW | RTLD_LOCAL);
    if (lib == NULL) {
        fprintf(stderr, "idprime-shim: %s\n", dlerror());
        return;
    }
    CK_C_GetFunctionList get = (CK_C_GetFunctionList)dlsym(lib, "C_GetFunctionList");
    if (get == NULL) {
        fprintf(stderr, "idprime-shim: no C_GetFunctionList in %s\n", path);
        return;
    }
    load_rv = get(&real);
    if (load_rv != CKR_OK)
        return;
    shim = *real;
    shim.C_GetFunctionList = C_GetFunctionList;
    shim.C_GetTokenInfo = shim_GetTokenInfo;
}

CK_RV C_GetFunctionList(CK_FUNCTION_LIST_PTR_PTR list)
{
    if (list == NULL)
        return CKR_ARGUMENTS_BAD;
    pthread_once(&once, load);
    if (load_rv != CKR_OK)
        return load_rv;
    *list = &shim;
    return CKR_OK;
}
