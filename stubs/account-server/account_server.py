#!/usr/bin/env python3
"""Stand-in for the app's account server (http://chat-api.example:8082), which cannot be had here.

Written from the calls in net/suleserver/SuleServerRemoteAccess.java. Python 3 stdlib only.
Listens on 127.0.0.1:8082 and keeps its state as JSON files in $CHAT_SERVERS_DIR/account-server
(default ${TMPDIR:-/tmp}/chat-servers/account-server), so a restart keeps them:

  accounts.json       {user_name: {user_name, password, displayname, email, phone, pf}}
  addressbooks.json   {user_name: {phone: {displayname, emails, addresses, sent, r_sent}}}
                      (the phone books uploaded to /contact/)
  outbox.json         [{to, text, kind, user_name, [password], time}]: the SMS the server "sent"
                      (kind "invite" from sent_sms, kind "resetpwd" with the new password)
  latest_version.json optional, written by tests: {"versionCode": 2, "versionName": "1.1",
                      "summary": "..."}; /version/ reports a newer version when its versionCode
                      (else versionName) is above the one the app posts. No file: no newer version.

Replies are {"code":0,"data":{...}} or {"code":N,"mesg":"<Chinese reason>"}. Registering, changing
and resetting a password also set the user's XMPP account on chat.service.example and
voip.server.example through `prosodyctl --config stubs/prosody/prosody.cfg.lua register`.

The server's notices go over XMPP, as the app's message JSON (net/jabber/JabberUtil), from the
system account "support" on chat.service.example, whose password stubs/start-servers.sh keeps in
system_password. A new account sends a SYS NOTIFY_FRIENDS message to each user whose uploaded phone
book holds its number; /synchronous/ (synch and convert) sends the list it computed to the user who
asked as an "N" message. Prosody keeps a message to a user who is offline until the next log-in.
"""

import base64
import json
import os
import random
import re
import socket
import subprocess
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from xml.sax.saxutils import escape, quoteattr

HERE = os.path.dirname(os.path.abspath(__file__))
DATA_DIR = os.path.join(
    os.environ.get("CHAT_SERVERS_DIR")
    or os.path.join(os.environ.get("TMPDIR") or "/tmp", "chat-servers"),
    "account-server")
PROSODY_CONFIG = os.environ.get("PROSODY_CONFIG") or os.path.join(
    HERE, "..", "prosody", "prosody.cfg.lua")
XMPP_HOSTS = ("chat.service.example", "voip.server.example")
SYSTEM_USER = "support"  # the sender of the server's notices (net/jabber/SystemJabberAccess)
PORT = int(os.environ.get("ACCOUNT_SERVER_PORT") or 8082)

# Dialling prefixes the app strips from numbers (util/Constants.PHONE_PREX_NUMBERS).
PHONE_PREFIXES = ("17951", "12593", "17911", "10193", "17909")

LOCK = threading.Lock()
XMPP_LOCK = threading.Lock()  # one notice at a time: each logs in with the same resource


# ---- storage -------------------------------------------------------------------------------

def path(name):
    return os.path.join(DATA_DIR, name)


def load(name, default):
    try:
        with open(path(name), encoding="utf-8") as f:
            return json.load(f)
    except FileNotFoundError:
        return default


def save(name, value):
    tmp = path(name) + ".tmp"
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(value, f, ensure_ascii=False, indent=1)
    os.replace(tmp, path(name))


def send_sms(to, text, kind, user_name, **extra):
    """Records an SMS in outbox.json instead of sending it."""
    outbox = load("outbox.json", [])
    outbox.append(dict(to=to, text=text, kind=kind, user_name=user_name,
                       time=int(time.time() * 1000), **extra))
    save("outbox.json", outbox)


# ---- helpers -------------------------------------------------------------------------------

class Refused(Exception):
    """A request the server refuses; the message (Chinese) goes back in "mesg"."""

    def __init__(self, mesg, code=1):
        super().__init__(mesg)
        self.mesg, self.code = mesg, code


def format_phone(number):
    """Same normalisation as the app's StringUtil.formatPhoneNumber."""
    number = (number or "").strip()
    if number.startswith("+86"):
        number = number[3:]
    number = re.sub(r"\D", "", number)
    if len(number) > 5 and number[:5] in PHONE_PREFIXES:
        number = number[5:]
    if len(number) > 3 and number.startswith("01"):
        number = number[1:]
    return number


def user_json(u):
    return {"user_name": u["user_name"], "displayname": u["displayname"],
            "email": u["email"], "phone": u["phone"]}


def find_by_phone(accounts, number):
    number = format_phone(number)
    if not number:
        return None
    for u in accounts.values():
        if format_phone(u["phone"]) == number:
            return u
    return None


def set_xmpp_password(user_name, password):
    """Creates the XMPP account on both hosts, or sets its password if it exists."""
    for host in XMPP_HOSTS:
        r = subprocess.run(["prosodyctl", "--config", PROSODY_CONFIG, "register",
                            user_name, host, password],
                           stdin=subprocess.DEVNULL, capture_output=True, text=True, timeout=60)
        if r.returncode != 0:
            sys.stderr.write("prosodyctl register %s %s failed: %s%s\n"
                             % (user_name, host, r.stdout, r.stderr))
            raise Refused("聊天账号设置失败")


def xmpp_send(receiver, body):
    """Logs in to chat.service.example as the system account (plain XMPP: SASL PLAIN, no TLS)
    and sends one message with that body to the receiver's bare JID."""
    host = XMPP_HOSTS[0]
    with open(path("system_password"), encoding="utf-8") as f:
        password = f.read().strip()
    stream = ("<?xml version='1.0'?><stream:stream to=%s xmlns='jabber:client' "
              "xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>" % quoteattr(host))
    with XMPP_LOCK, socket.create_connection(("127.0.0.1", 5222), timeout=20) as sock:
        def say(xml, *until):
            sock.sendall(xml.encode("utf-8"))
            got = b""
            while not any(u in got for u in until):
                chunk = sock.recv(4096)
                if not chunk:
                    raise IOError("XMPP server closed the stream: %r" % got)
                got += chunk
            return got

        say(stream, b"</stream:features>")
        auth = base64.b64encode(("\0%s\0%s" % (SYSTEM_USER, password)).encode("utf-8")).decode()
        if b"<success" not in say("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
                                  "%s</auth>" % auth, b"<success", b"<failure"):
            raise IOError("the system account %s could not log in" % SYSTEM_USER)
        say(stream, b"</stream:features>")
        say("<iq type='set' id='bind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'>"
            "<resource>account-server</resource></bind></iq>", b"</iq>")
        sock.sendall(("<message to=%s><body>%s</body></message>"
                      % (quoteattr("%s@%s" % (receiver, host)), escape(body))).encode("utf-8"))
        say("</stream:stream>", b"</stream:stream>")


def notify(receiver, kind, text):
    """Sends a notice of that message type (SYS, N) to the user, in the background."""
    body = json.dumps({"sender": SYSTEM_USER, "senderNickName": "Support", "receiver": receiver,
                       "message": text, "type": kind, "status": "S",
                       "createTime": int(time.time() * 1000)}, ensure_ascii=False)

    def send():
        try:
            xmpp_send(receiver, body)
        except OSError as e:
            sys.stderr.write("notice %s to %s not sent: %r\n" % (kind, receiver, e))

    threading.Thread(target=send, daemon=True).start()


def pinyin_initial(name):
    """First letter of a name for the app's contact index ("#" when there is none): the letter
    itself, or for a Chinese character the initial of its pinyin (GB2312 level-1 ranges)."""
    for ch in name or "":
        if ch.isascii():
            if ch.isalpha():
                return ch.upper()
            if ch.isspace():
                continue
            return "#"
        try:
            b = ch.encode("gb2312")
        except UnicodeEncodeError:
            return "#"
        if len(b) != 2:
            return "#"
        code = b[0] * 256 + b[1]
        initial = "#"
        for letter, start in zip("ABCDEFGHJKLMNOPQRSTWXYZ",
                                 (45217, 45253, 45761, 46318, 46826, 47010, 47297, 47614, 48119,
                                  49062, 49324, 49896, 50371, 50614, 50622, 50906, 51387, 51446,
                                  52218, 52698, 52980, 53689, 54481)):
            if code >= start:
                initial = letter
        return initial if 45217 <= code <= 55289 else "#"
    return "#"


def version_key(name):
    return [int(p) for p in re.findall(r"\d+", name or "")]


def contact_update(number, member, displayname):
    """One entry in the form of the app's "N" (updated contacts) message, plus the number."""
    return {"phone": number,
            "username": member["user_name"] if member else number,
            "displayname": displayname or (member["displayname"] if member else number),
            "pinyin": pinyin_initial(displayname or (member["displayname"] if member else "")),
            "isNet": "true" if member else "false"}


# ---- actions -------------------------------------------------------------------------------

def one(form, name, required=True):
    value = (form.get(name) or [""])[0]  # not stripped: it must match what the app sends to XMPP
    if required and not value.strip():
        raise Refused("缺少参数：" + name)
    return value


def get_user(accounts, user_name):
    u = accounts.get(user_name)
    if u is None:
        raise Refused("用户不存在")
    return u


def account(action, form):
    accounts = load("accounts.json", {})

    if action == "register":
        name = one(form, "user_name")
        password = one(form, "password")
        if not re.fullmatch(r"[^\s\"&'/:<>@]+", name):  # what an XMPP user name cannot hold
            raise Refused("用户名不能包含空格和 \"&'/:<>@ 等字符")
        if any(n.lower() == name.lower() for n in accounts):
            raise Refused("用户名已被注册")
        set_xmpp_password(name, password)
        u = {"user_name": name, "password": password,
             "displayname": one(form, "display_name", False) or name,
             "email": one(form, "email", False), "phone": format_phone(one(form, "phone", False)),
             "pf": one(form, "pf", False)}
        accounts[name] = u
        save("accounts.json", accounts)
        notice = json.dumps({"p_type": "NOTIFY_FRIENDS", "p_username": name,
                             "p_nick_name": u["displayname"], "p_email": u["email"],
                             "p_phone": u["phone"]}, ensure_ascii=False)
        for owner, book in load("addressbooks.json", {}).items():
            if owner != name and u["phone"] in book:
                notify(owner, "SYS", notice)
        return {"user": user_json(u)}

    if action == "login":
        u = accounts.get(one(form, "user_name"))
        if u is None:
            raise Refused("用户名不存在")
        if u["password"] != one(form, "password", False):
            raise Refused("密码错误")
        return {"user": user_json(u)}

    if action == "search_name":
        u = accounts.get(one(form, "user_name"))
        if u is None:
            raise Refused("没有找到该用户")
        return {"user": user_json(u)}

    if action == "search_phone":  # the number comes in the user_name field
        u = find_by_phone(accounts, one(form, "user_name"))
        if u is None:
            raise Refused("没有找到该用户")
        return {"user": user_json(u)}

    if action == "getcontacts":  # user_name: who asks; contact: user names looked up
        return {"contacts": [user_json(accounts[n]) for n in form.get("contact", [])
                             if n in accounts]}

    if action == "modify_display_name":
        u = get_user(accounts, one(form, "user_name"))
        u["displayname"] = one(form, "display_name")
        save("accounts.json", accounts)
        return {"user": user_json(u)}

    if action == "modify_email":
        u = get_user(accounts, one(form, "user_name"))
        u["email"] = one(form, "email", False)
        save("accounts.json", accounts)
        return {"user": user_json(u)}

    if action == "modifypwd":
        u = get_user(accounts, one(form, "user_name"))
        if u["password"] != one(form, "old", False):
            raise Refused("原密码错误")
        new = one(form, "new")
        set_xmpp_password(u["user_name"], new)
        u["password"] = new
        save("accounts.json", accounts)
        return {"user": user_json(u)}

    if action == "resetpwd":  # the phone number comes in user_name; sim_code is the device id
        key = one(form, "user_name")
        u = find_by_phone(accounts, key) or accounts.get(key)
        if u is None:
            raise Refused("该手机号码未注册")
        if not u["phone"]:
            raise Refused("该用户没有登记手机号码")
        new = "%06d" % random.SystemRandom().randrange(1000000)
        set_xmpp_password(u["user_name"], new)
        u["password"] = new
        save("accounts.json", accounts)
        send_sms(u["phone"], "您的即时聊天账号 %s 的新密码是：%s" % (u["user_name"], new),
                 "resetpwd", u["user_name"], password=new, sim_code=one(form, "sim_code", False))
        return {"mesg": "新密码已通过短信发送到 %s" % u["phone"]}

    if action == "sent_sms":  # the numbers the user invites to the app
        u = get_user(accounts, one(form, "user_name"))
        sent = []
        for number in form.get("phones", []):
            number = format_phone(number)
            if number:
                send_sms(number, "您的朋友%s（账号：%s）邀请您使用即时聊天，快来和TA聊天吧！"
                         % (u["displayname"], u["user_name"]), "invite", u["user_name"])
                sent.append(number)
        return {"sent": sent}

    raise Refused("不支持的操作：" + action)


def owner_of(accounts, s):
    """The uploader: "s" is a user name (sendAddressBook) or the user's phone (sendContactBook)."""
    u = accounts.get(s) or find_by_phone(accounts, s)
    if u is None:
        raise Refused("用户不存在")
    return u["user_name"]


def contact(form):
    """The phone book upload. Entries come as repeated (s, _displayname, _phones, _emails,
    _addresses) fields; _phones holds the numbers separated by "|". Stores the entries under the
    uploader and answers, for every uploaded number, whether it is a member."""
    accounts = load("accounts.json", {})
    owners = form.get("s", [])
    if not owners:
        raise Refused("缺少参数：s")
    books = load("addressbooks.json", {})
    result = []
    fields = [form.get(k, []) for k in ("_displayname", "_phones", "_emails", "_addresses")]
    for i, s in enumerate(owners):
        owner = owner_of(accounts, s)
        name, phones, emails, addresses = (f[i] if i < len(f) else "" for f in fields)
        for number in re.split(r"[|,;]", phones):
            number = format_phone(number)
            if not number:
                continue
            books.setdefault(owner, {})[number] = {
                "displayname": name, "emails": emails, "addresses": addresses,
                "sent": one(form, "sent", False), "r_sent": one(form, "r_sent", False)}
            member = find_by_phone(accounts, number)
            if member and member["user_name"] != owner:
                result.append(contact_update(number, member, name))
            elif not member:
                result.append(contact_update(number, None, name))
    save("addressbooks.json", books)
    return {"contacts": result}


def synchronous(action, form):
    accounts = load("accounts.json", {})
    if action == "synch":  # uid, phone: the user's friends from the uploaded phone book
        uid = get_user(accounts, one(form, "uid"))["user_name"]
        book = load("addressbooks.json", {}).get(uid, {})
        result = []
        for number, entry in sorted(book.items()):
            member = find_by_phone(accounts, number)
            if member and member["user_name"] != uid:
                result.append(contact_update(number, member, entry["displayname"]))
        notify(uid, "N", json.dumps(result, ensure_ascii=False))
        return {"contacts": result}
    if action == "convert":  # uid; repeated (user_id, nick_name, isNet): index letters to fill in
        get_user(accounts, one(form, "uid"))
        ids, names = form.get("user_id", []), form.get("nick_name", [])
        result = []
        for i, user_id in enumerate(ids):
            name = names[i] if i < len(names) else ""
            member = accounts.get(user_id) or find_by_phone(accounts, user_id)
            entry = contact_update(user_id, member, name)
            entry["username"] = user_id
            result.append(entry)
        notify(one(form, "uid"), "N", json.dumps(result, ensure_ascii=False))
        return {"contacts": result}
    raise Refused("不支持的操作：" + action)


def version(form):
    """versionName, versionCode: is there a newer version than the one the app runs?"""
    latest = load("latest_version.json", {})
    newer = False
    if str(latest.get("versionCode", "")).strip():
        try:
            newer = int(latest["versionCode"]) > int(one(form, "versionCode", False) or 0)
        except ValueError:
            raise Refused("版本号不正确")
    elif latest.get("versionName"):
        newer = version_key(latest["versionName"]) > version_key(one(form, "versionName", False))
    return {"mesg": "true" if newer else "false",
            "summary": latest.get("summary", "") if newer else "",
            "versionName": latest.get("versionName", "") if newer else ""}


# ---- HTTP ----------------------------------------------------------------------------------

class Handler(BaseHTTPRequestHandler):
    # HTTP/1.1 so that "Expect: 100-continue" (sent by the app's Apache HttpClient) is answered
    # at once instead of the client waiting seconds before it sends the form.
    protocol_version = "HTTP/1.1"

    def do_POST(self):
        url = urlsplit(self.path)
        action = (parse_qs(url.query).get("action") or [""])[0]
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length).decode("utf-8", "replace")
        form = parse_qs(body, keep_blank_values=True)
        route = url.path.rstrip("/") or "/"
        try:
            with LOCK:
                if route == "/account":
                    data = account(action, form)
                elif route == "/contact":
                    data = contact(form)
                elif route == "/synchronous":
                    data = synchronous(action, form)
                elif route == "/version":
                    data = version(form)
                else:
                    self.reply(404, {"code": 404, "mesg": "找不到该地址"})
                    return
            self.reply(200, {"code": 0, "data": data})
        except Refused as e:
            self.reply(200, {"code": e.code, "mesg": e.mesg})
        except Exception as e:  # noqa: BLE001 - answer in the app's shape, log the cause
            self.log_error("%s %s: %r", self.path, action, e)
            self.reply(500, {"code": 500, "mesg": "服务器内部错误"})

    def reply(self, status, obj):
        body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    os.makedirs(DATA_DIR, exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    with open(path("account_server.pid"), "w") as f:
        f.write(str(os.getpid()))
    print("account server on 127.0.0.1:%d, data in %s" % (PORT, DATA_DIR), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
