/*
 * Stands in for the company broker's own login and identity handling (mosquitto 2.0 plugin).
 *
 * - MOSQ_EVT_BASIC_AUTH: a client may connect when "<username>:<password>" is a line of the
 *   credentials file (plugin_opt_credentials). The company-server stand-in writes that file: each
 *   user's password and every token it issued for the user, and the line for the user `server`.
 *   The file is read again on each login, so changes apply at once.
 * - MOSQ_EVT_MESSAGE: each publish of a client whose user name is not `server` goes from topic T
 *   to `in/<username>/<clientid>/T`, payload unchanged; only the server stand-in (subscribed to
 *   `in/#`) sees it and learns who sent it.
 */
#include <stdio.h>
#include <string.h>

#include <mosquitto.h>
#include <mosquitto_broker.h>
#include <mosquitto_plugin.h>

#define SERVER_USER "server"

static mosquitto_plugin_id_t *plugin_id;
static char credentials_path[4096];

/* 1 when name is non-empty and holds no topic separator or wildcard */
static int plain_name(const char *name)
{
    return name != NULL && name[0] != '\0' && strpbrk(name, "/+#") == NULL;
}

/* 1 when "<user>:<password>" is a line of the credentials file */
static int credentials_match(const char *user, const char *password)
{
    char line[4096];
    size_t ulen = strlen(user);
    int found = 0;
    FILE *f = fopen(credentials_path, "r");

    if (f == NULL) {
        mosquitto_log_printf(MOSQ_LOG_WARNING, "uplink: cannot read %s", credentials_path);
        return 0;
    }
    while (!found && fgets(line, sizeof(line), f) != NULL) {
        line[strcspn(line, "\r\n")] = '\0';
        found = strncmp(line, user, ulen) == 0 && line[ulen] == ':'
                && strcmp(line + ulen + 1, password) == 0;
    }
    fclose(f);
    return found;
}

static int on_basic_auth(int event, void *event_data, void *userdata)
{
    struct mosquitto_evt_basic_auth *ev = event_data;
    (void) event;
    (void) userdata;

    if (!plain_name(ev->username) || ev->password == NULL
            || !plain_name(mosquitto_client_id(ev->client))) {
        return MOSQ_ERR_AUTH;
    }
    return credentials_match(ev->username, ev->password) ? MOSQ_ERR_SUCCESS : MOSQ_ERR_AUTH;
}

static int on_message(int event, void *event_data, void *userdata)
{
    struct mosquitto_evt_message *ev = event_data;
    const char *user = mosquitto_client_username(ev->client);
    const char *client_id = mosquitto_client_id(ev->client);
    char *topic;
    size_t len;
    (void) event;
    (void) userdata;

    if (user == NULL || strcmp(user, SERVER_USER) == 0) {
        return MOSQ_ERR_SUCCESS;
    }
    len = strlen("in///") + strlen(user) + strlen(client_id) + strlen(ev->topic) + 1;
    topic = mosquitto_malloc(len);
    if (topic == NULL) {
        return MOSQ_ERR_NOMEM;
    }
    snprintf(topic, len, "in/%s/%s/%s", user, client_id, ev->topic);
    mosquitto_free(ev->topic);
    ev->topic = topic;
    return MOSQ_ERR_SUCCESS;
}

int mosquitto_plugin_version(int supported_version_count, const int *supported_versions)
{
    for (int i = 0; i < supported_version_count; i++) {
        if (supported_versions[i] == 5) {
            return 5;
        }
    }
    return -1;
}

int mosquitto_plugin_init(mosquitto_plugin_id_t *identifier, void **userdata,
                          struct mosquitto_opt *options, int option_count)
{
    (void) userdata;
    plugin_id = identifier;
    credentials_path[0] = '\0';
    for (int i = 0; i < option_count; i++) {
        if (strcmp(options[i].key, "credentials") == 0) {
            snprintf(credentials_path, sizeof(credentials_path), "%s", options[i].value);
        }
    }
    if (credentials_path[0] == '\0') {
        mosquitto_log_printf(MOSQ_LOG_ERR, "uplink: plugin_opt_credentials is missing");
        return MOSQ_ERR_INVAL;
    }
    if (mosquitto_callback_register(plugin_id, MOSQ_EVT_BASIC_AUTH, on_basic_auth, NULL, NULL)
            || mosquitto_callback_register(plugin_id, MOSQ_EVT_MESSAGE, on_message, NULL, NULL)) {
        return MOSQ_ERR_UNKNOWN;
    }
    return MOSQ_ERR_SUCCESS;
}

int mosquitto_plugin_cleanup(void *userdata, struct mosquitto_opt *options, int option_count)
{
    (void) userdata;
    (void) options;
    (void) option_count;
    mosquitto_callback_unregister(plugin_id, MOSQ_EVT_BASIC_AUTH, on_basic_auth, NULL);
    mosquitto_callback_unregister(plugin_id, MOSQ_EVT_MESSAGE, on_message, NULL);
    return MOSQ_ERR_SUCCESS;
}
