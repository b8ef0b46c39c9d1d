#!/usr/bin/env python3
"""A stand-in for a self-hosted Gitea server, for running and trying the RalreZa app here. It is not Gitea.

It serves only the Gitea API v1 endpoints the app's GiteaClient calls (plus the attachment download),
with Gitea's JSON field names and status codes, and does the work on its own state, kept in memory.
127.0.0.1 only.

    python3 stubs/gitea/gitea_stub.py --port 3000 --user demo:secret [--user other:pw]
"""
import argparse, base64, hashlib, json, re, secrets, threading, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

DEFAULT_LIMIT, MAX_LIMIT = 30, 50  # Gitea's DEFAULT_PAGING_NUM and MAX_RESPONSE_ITEMS
SCOPE = re.compile(r"(read|write):(activitypub|admin|issue|misc|notification|organization|package|repository|user)")
BAD_AUTH = "invalid username, password or token"


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message


def not_found():
    return ApiError(404, "The target couldn't be found.")


def now():
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime())


def blob_sha(data):
    # Git's blob id, so a file's "sha" is what Gitea would report for the same bytes.
    return hashlib.sha1(b"blob %d\0" % len(data) + data).hexdigest()


class Store:
    """All state under one lock; file and asset bytes are kept by blob id."""

    def __init__(self, users):
        self.blobs, self.lock = {}, threading.RLock()
        self.passwords = {login.lower(): pw for login, pw in users}
        self.s = {"users": {}, "tokens": {}, "repos": {}, "seq": {}}
        for login, _ in users:
            self.s["users"][login.lower()] = {"id": self.next("user"), "login": login}

    def next(self, kind):
        self.s["seq"][kind] = self.s["seq"].get(kind, 0) + 1
        return self.s["seq"][kind]

    def put(self, data):
        key = blob_sha(data)
        self.blobs[key] = data
        return key

    def get(self, key):
        return self.blobs[key]


STORE = None
REPO = r"/api/v1/repos/([^/]+)/([^/]+)"
ROUTES = [(m, re.compile(p), h) for m, p, h in [
    ("GET", r"/api/v1/version", "version"),
    ("POST", r"/api/v1/users/([^/]+)/tokens", "create_token"),
    ("GET", r"/api/v1/user", "get_user"),
    ("GET", r"/api/v1/user/repos", "list_repos"),
    ("POST", r"/api/v1/user/repos", "create_repo"),
    ("GET", REPO + r"/contents(?:/(.*))?", "get_contents"),
    ("POST", REPO + r"/contents/(.+)", "write_file"),
    ("PUT", REPO + r"/contents/(.+)", "write_file"),
    ("GET", REPO + r"/raw/(.+)", "raw"),
    ("GET", REPO + r"/releases", "list_releases"),
    ("POST", REPO + r"/releases", "create_release"),
    ("GET", REPO + r"/releases/latest", "latest_release"),
    ("DELETE", REPO + r"/releases/(\d+)", "delete_release"),
    ("POST", REPO + r"/releases/(\d+)/assets", "upload_asset"),
    ("GET", REPO + r"/releases/(\d+)/assets/(\d+)", "get_asset"),
    ("GET", REPO + r"/tags/(.+)", "get_tag"),
    ("GET", r"/attachments/([^/]+)", "download"),
]]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"  # keep-alive, as OkHttp expects; every answer carries Content-Length

    def serve(self):
        url = urlsplit(self.path)
        self.query, self.extra = parse_qs(url.query), {}
        self.base = "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port)
        self.body = self.read_body()
        try:
            with STORE.lock:
                for method, pattern, name in ROUTES:
                    m = pattern.fullmatch(url.path.rstrip("/"))
                    if m and method == self.command:
                        self.user, self.scopes = self.auth()
                        status, obj, ctype = (getattr(self, name)(*[unquote(g) if g else "" for g in m.groups()]) + (None,))[:3]
                        break
                else:
                    raise not_found()
        except ApiError as e:
            status, obj, ctype = e.status, {"message": e.message, "url": self.base + "/api/swagger"}, None
        except Exception as e:  # a stub fault should still answer, as Gitea's 500 does
            status, obj, ctype = 500, {"message": repr(e)}, None
        self.send(status, obj, ctype)

    do_GET = do_POST = do_PUT = do_DELETE = serve

    def read_body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def send(self, status, obj, ctype):
        if obj is None:
            body = b""
        elif isinstance(obj, bytes):
            body = obj
        else:
            body, ctype = json.dumps(obj).encode(), "application/json;charset=utf-8"
        self.send_response(status)
        if ctype:
            self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in self.extra.items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    # --- auth -------------------------------------------------------------------------------------

    def auth(self):
        """(user, scopes) from `token <sha1>` or Basic; (None, None) when anonymous; 401 when wrong."""
        header = self.headers.get("Authorization", "")
        if not header:
            return None, None
        scheme, _, cred = header.partition(" ")
        if scheme.lower() == "token":
            tok = STORE.s["tokens"].get(cred.strip())
            if tok:
                return STORE.s["users"][tok["user"]], tok["scopes"]
        elif scheme.lower() == "basic":
            try:
                login, _, pw = base64.b64decode(cred).decode(errors="replace").partition(":")
            except ValueError:
                raise ApiError(401, BAD_AUTH)
            if pw and STORE.passwords.get(login.lower()) == pw:
                return STORE.s["users"][login.lower()], None  # a password carries every scope
        raise ApiError(401, BAD_AUTH)

    def need(self, *categories):
        """Gitea's token scope check: writes need write:<category>, reads read: or write:."""
        if self.user is None:
            raise ApiError(401, "token is required")
        if self.scopes is None:
            return
        level = "read" if self.command == "GET" else "write"
        for c in categories:
            if "write:" + c not in self.scopes and (level == "write" or "read:" + c not in self.scopes):
                raise ApiError(403, "token does not have at least one of required scope(s), required=[%s:%s], "
                                    "token scope=%s" % (level, c, ",".join(self.scopes)))

    def repo(self, owner, name, write=False):
        if write or self.user:
            self.need("repository")
        r = STORE.s["repos"].get(("%s/%s" % (owner, name)).lower())
        mine = r is not None and self.user is not None and r["owner"] == self.user["login"].lower()
        if r is None or (r["private"] and not mine):
            raise not_found()
        if write and not mine:
            raise ApiError(403, "user should have write permission to the repository")
        return r

    def json_body(self):
        try:
            return json.loads(self.body or b"{}")
        except ValueError as e:
            raise ApiError(422, "invalid JSON: %s" % e)

    def paged(self, items):
        def num(key):
            try:
                return int(self.query.get(key, ["0"])[0])
            except ValueError:
                return 0
        page, limit = max(num("page"), 1), num("limit")
        limit = DEFAULT_LIMIT if limit <= 0 else min(limit, MAX_LIMIT)
        self.extra["X-Total-Count"] = str(len(items))
        return items[(page - 1) * limit:page * limit]

    # --- JSON shapes (Gitea's field names) -------------------------------------------------------

    def user_json(self, u):
        return {"id": u["id"], "login": u["login"], "username": u["login"], "login_name": "", "full_name": "",
                "email": u["login"].lower() + "@noreply.localhost", "avatar_url": ""}

    def api(self, r):
        return "%s/api/v1/repos/%s" % (self.base, self.full_name(r))

    def full_name(self, r):
        return STORE.s["users"][r["owner"]]["login"] + "/" + r["name"]

    def repo_json(self, r):
        return {"id": r["id"], "owner": self.user_json(STORE.s["users"][r["owner"]]), "name": r["name"],
                "full_name": self.full_name(r), "description": r["description"], "empty": not r["commits"],
                "private": r["private"], "fork": False, "html_url": self.base + "/" + self.full_name(r),
                "default_branch": "main", "created_at": r["created"], "updated_at": r["updated"], "avatar_url": ""}

    def content_json(self, r, path, with_content):
        f = r["files"][path]
        data = STORE.get(f["sha"]) if with_content else None
        return {"name": path.rsplit("/", 1)[-1], "path": path, "sha": f["sha"], "last_commit_sha": r["commits"][-1],
                "type": "file", "size": f["size"], "encoding": "base64" if with_content else None,
                "content": base64.b64encode(data).decode() if with_content else None,
                "url": self.api(r) + "/contents/" + quote(path), "download_url": self.api(r) + "/raw/" + quote(path)}

    def asset_json(self, a):
        return {"id": a["id"], "name": a["name"], "size": a["size"],
                "created_at": a["created"], "uuid": a["uuid"],
                "browser_download_url": self.base + "/attachments/" + a["uuid"]}

    def release_json(self, r, rel):
        return {"id": rel["id"], "tag_name": rel["tag"], "target_commitish": rel["target"], "name": rel["name"],
                "body": rel["body"], "url": self.api(r) + "/releases/%d" % rel["id"],
                "html_url": "%s/%s/releases/tag/%s" % (self.base, self.full_name(r), quote(rel["tag"])),
                "upload_url": self.api(r) + "/releases/%d/assets" % rel["id"], "draft": False,
                "prerelease": False, "created_at": rel["created"], "published_at": rel["created"],
                "author": self.user_json(STORE.s["users"][r["owner"]]),
                "assets": [self.asset_json(a) for a in rel["assets"]]}

    def commit(self, r, message):
        sha = hashlib.sha1(("%d:%d:%s:%f" % (r["id"], len(r["commits"]), message, time.time())).encode()).hexdigest()
        r["commits"].append(sha)
        r["updated"] = now()
        return sha

    # --- endpoints -------------------------------------------------------------------------------

    def version(self):
        return 200, {"version": "1.22.0+stub"}

    def create_token(self, username):
        if self.user is None or self.scopes is not None:  # this route takes Basic auth only
            raise ApiError(401, BAD_AUTH)
        owner = STORE.s["users"].get(username.lower())
        if owner is None:
            raise not_found()
        if owner is not self.user:
            raise ApiError(403, "doer should be the site admin or be same as the contextUser")
        b = self.json_body()
        name, scopes = str(b.get("name") or "").strip(), list(b.get("scopes") or [])
        if not name:
            raise ApiError(422, "[Name]: Required")
        if any(t["user"] == username.lower() and t["name"] == name for t in STORE.s["tokens"].values()):
            raise ApiError(400, "access token name has been used already")
        if any(not SCOPE.fullmatch(s) for s in scopes):
            raise ApiError(400, "invalid access token scope provided")
        if not scopes:
            raise ApiError(400, "access token must have a scope")
        sha = secrets.token_hex(20)
        tok = {"id": STORE.next("token"), "name": name, "user": username.lower(), "scopes": scopes}
        STORE.s["tokens"][sha] = tok
        return 201, {"id": tok["id"], "name": name, "sha1": sha, "token_last_eight": sha[-8:], "scopes": scopes}

    def get_user(self):
        self.need("user")
        return 200, self.user_json(self.user)

    def list_repos(self):
        self.need("user", "repository")
        mine = [r for r in STORE.s["repos"].values() if r["owner"] == self.user["login"].lower()]
        return 200, [self.repo_json(r) for r in self.paged(sorted(mine, key=lambda r: r["name"].lower()))]

    def create_repo(self):
        self.need("user", "repository")
        b = self.json_body()
        name = str(b.get("name") or "").strip()
        if not re.fullmatch(r"[\w.-]{1,100}", name) or name in (".", ".."):
            raise ApiError(422, "[Name]: invalid repository name")
        key = (self.user["login"] + "/" + name).lower()
        if key in STORE.s["repos"]:
            raise ApiError(409, "The repository with the same name already exists.")
        r = {"id": STORE.next("repo"), "owner": self.user["login"].lower(), "name": name,
             "description": str(b.get("description") or ""), "private": bool(b.get("private")), "created": now(),
             "updated": now(), "files": {}, "commits": [], "tags": {}, "releases": []}
        STORE.s["repos"][key] = r
        return 201, self.repo_json(r)

    def get_contents(self, owner, name, path):
        r, path = self.repo(owner, name), path.strip("/")
        if not r["commits"]:
            raise not_found()  # an empty repo has no tree to read
        if path in r["files"]:
            return 200, self.content_json(r, path, True)
        if path:
            raise not_found()  # the app lists only the root
        return 200, [self.content_json(r, p, False) for p in sorted(r["files"]) if "/" not in p]

    def write_file(self, owner, name, path):
        r, path, b = self.repo(owner, name, write=True), path.strip("/"), self.json_body()
        try:
            data = base64.b64decode(str(b.get("content") or ""), validate=True)
        except ValueError:
            raise ApiError(422, "illegal base64 data")
        current = r["files"].get(path)
        if self.command == "POST" and current:
            raise ApiError(422, "repository file already exists [path: %s]" % path)
        if self.command == "PUT":
            if not b.get("sha"):
                raise ApiError(422, "[SHA]: Required")
            if not current:
                raise ApiError(404, "repository file does not exist [path: %s]" % path)
            if current["sha"] != b["sha"]:
                raise ApiError(422, "sha does not match [given: %s, expected: %s]" % (b["sha"], current["sha"]))
        r["files"][path] = {"sha": STORE.put(data), "size": len(data)}
        message = b.get("message") or ("Add " if self.command == "POST" else "Update ") + path
        sha = self.commit(r, message)
        return (201 if self.command == "POST" else 200), {
            "content": self.content_json(r, path, False), "commit": {"sha": sha, "message": message}}

    def raw(self, owner, name, path):
        f = self.repo(owner, name)["files"].get(path.strip("/"))
        if f is None:
            raise not_found()
        return 200, STORE.get(f["sha"]), "application/octet-stream"

    def find_release(self, r, rid):
        rel = next((x for x in r["releases"] if x["id"] == int(rid)), None)
        if rel is None:
            raise not_found()
        return rel

    def list_releases(self, owner, name):
        r = self.repo(owner, name)
        newest = sorted(r["releases"], key=lambda x: x["id"], reverse=True)
        return 200, [self.release_json(r, rel) for rel in self.paged(newest)]

    def latest_release(self, owner, name):
        r = self.repo(owner, name)
        if not r["releases"]:
            raise not_found()
        return 200, self.release_json(r, max(r["releases"], key=lambda x: x["id"]))

    def create_release(self, owner, name):
        r, b = self.repo(owner, name, write=True), self.json_body()
        tag = str(b.get("tag_name") or "").strip()
        if not tag:
            raise ApiError(422, "[TagName]: Required")
        if not r["commits"]:
            raise ApiError(422, "repo is empty")
        if any(x["tag"] == tag for x in r["releases"]):
            raise ApiError(409, "release tag already exist [tag_name: %s]" % tag)
        r["tags"].setdefault(tag, r["commits"][-1])  # a tag left by a deleted release is reused, as Gitea does
        rel = {"id": STORE.next("release"), "tag": tag, "target": "main", "name": str(b.get("name") or ""),
               "body": str(b.get("body") or ""), "created": now(), "assets": []}
        r["releases"].append(rel)
        return 201, self.release_json(r, rel)

    def delete_release(self, owner, name, rid):
        r = self.repo(owner, name, write=True)
        r["releases"].remove(self.find_release(r, rid))  # the tag stays, as in Gitea
        return 204, None

    def upload_asset(self, owner, name, rid):
        r = self.repo(owner, name, write=True)
        rel = self.find_release(r, rid)
        found = multipart_file(self.body, self.headers.get("Content-Type", ""), "attachment")
        if found is None:
            raise ApiError(400, "GetFile: http: no such file")
        filename, data = found
        filename = self.query.get("name", [filename])[0]
        a = {"id": STORE.next("asset"), "name": filename, "size": len(data),
             "created": now(), "uuid": str(uuid.uuid4()), "blob": STORE.put(data)}
        rel["assets"].append(a)
        return 201, self.asset_json(a)

    def get_asset(self, owner, name, rid, aid):
        r = self.repo(owner, name)
        a = next((x for x in self.find_release(r, rid)["assets"] if x["id"] == int(aid)), None)
        if a is None:
            raise not_found()
        return 200, self.asset_json(a)

    def get_tag(self, owner, name, tag):
        r = self.repo(owner, name)
        if tag not in r["tags"]:
            raise not_found()
        sha = r["tags"][tag]  # lightweight tag: its id is the commit's
        return 200, {"name": tag, "message": "", "id": sha, "commit": {"sha": sha, "url": self.api(r) + "/git/commits/" + sha}}

    def download(self, uid):
        for r in STORE.s["repos"].values():
            for rel in r["releases"]:
                for a in rel["assets"]:
                    if a["uuid"] == uid:
                        if r["private"] and (self.user is None or self.user["login"].lower() != r["owner"]):
                            raise not_found()
                        return 200, STORE.get(a["blob"]), "application/octet-stream"
        raise not_found()


def multipart_file(body, content_type, field):
    """(filename, bytes) of one multipart/form-data field, or None."""
    m = re.search(r'boundary="?([^";]+)"?', content_type)
    if not content_type.startswith("multipart/form-data") or not m:
        return None
    for part in body.split(b"--" + m.group(1).encode())[1:-1]:
        head, _, data = part.partition(b"\r\n\r\n")
        n = re.search(rb'[; ]name="([^"]*)"', head)
        if n and n.group(1).decode() == field:
            fn = re.search(rb'filename="([^"]*)"', head)
            return (fn.group(1).decode() if fn else ""), data[:-2] if data.endswith(b"\r\n") else data
    return None


def main():
    ap = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    ap.add_argument("--port", type=int, default=3000)
    ap.add_argument("--user", action="append", required=True, metavar="LOGIN:PASSWORD")
    args = ap.parse_args()
    users = [u.split(":", 1) for u in args.user]
    if any(len(u) != 2 or not u[0] or not u[1] for u in users):
        ap.error("--user takes LOGIN:PASSWORD")
    global STORE
    STORE = Store(users)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print("Gitea stand-in on http://127.0.0.1:%d (users: %s)" % (args.port, ", ".join(u[0] for u in users)), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
