#!/usr/bin/env python3
"""Stand-in for the company's PHP server, which can't be had here.

    python3 stubs/server.py PORT [SEED]

Listens on 127.0.0.1:PORT and answers every page the app asks for, under any path that ends in
/esale_deliver/<page>. The state lives in memory, seeded from SEED (stubs/seed.json by default,
where an invoice's or a ticket's "day" counts from today), and each page does its work on it.
"""
import datetime
import html
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

STATUS = {0: "not delivered", 1: "part returned", 2: "all returned", 3: "delivered"}


class NotFound(Exception):
    pass


class State:
    def __init__(self, seed):
        today = datetime.date.today()
        self.delivers = {d["imei"]: d for d in seed["delivers"]}
        self.clients = {c["id"]: dict(c) for c in seed["clients"]}
        self.products = {p["id"]: p for p in seed["products"]}
        self.invoices, self.lines = {}, {}
        for inv in seed["invoices"]:
            inv = dict(inv, date=today + datetime.timedelta(days=inv["day"]), status_id=0, payment=0,
                       status_time="", del_gps_lat=0, del_gps_lng=0)
            for line_id, product_id, qty in inv.pop("lines"):
                self.add_line(line_id, inv["id"], product_id, qty, self.products[product_id]["price"])
            self.invoices[inv["id"]] = inv
        self.tickets = {t["id"]: dict(t, date=today + datetime.timedelta(days=t["day"]), pay_1=0, pay_2=0,
                                      pay_3=0, pay_cur=0, pay_rate=0, pay_ret=0) for t in seed["tickets"]}
        self.equipment = [dict(e) for e in seed["equipment"]]
        self.payments = {}  # (imei, the app's payment id) -> the payment as last sent
        self.returns = []
        self.lock = threading.Lock()

    def add_line(self, line_id, invoice_id, product_id, qty, price):
        self.lines[line_id] = dict(id=line_id, invoice_id=invoice_id, product_id=product_id, qty=qty,
                                   price=price, return_qty=0, status_id=0)

    def deliver(self, q):
        return next((d for d in self.delivers.values() if str(d["id"]) == q.get("base_id", q.get("deliver_id"))), None)

    def today_invoices(self, deliver_id):
        return [i for i in self.invoices.values()
                if i["deliver_id"] == deliver_id and i["date"] == datetime.date.today()]

    def lines_of(self, invoice_id):
        return [line for line in self.lines.values() if line["invoice_id"] == invoice_id]

    def line_json(self, line):
        product = self.products[line["product_id"]]
        return dict(id=line["id"], invoice_id=line["invoice_id"], product_id=line["product_id"],
                    product_name=product["name"], qty_text="%g" % line["qty"], qty=line["qty"],
                    price=line["price"], summ=line["qty"] * line["price"], return_qty=line["return_qty"],
                    return_summ=line["return_qty"] * line["price"], status_id=line["status_id"])

    def invoice_json(self, inv, deliver):
        lines = self.lines_of(inv["id"])
        client = self.clients[inv["client_id"]]
        return dict(id=inv["id"], curdate=inv["date"].isoformat(), deliver_route=inv["route"],
                    client_id=client["id"], client_name=client["name"], client_address=client["address"],
                    phone1=client["phone1"], phone2=client["phone2"],
                    itog_summ=sum(line["qty"] * line["price"] for line in lines),
                    itog_kg=round(sum(line["qty"] * self.products[line["product_id"]]["kg"] for line in lines), 3),
                    itog_qty=sum(line["qty"] for line in lines), dd_payment=inv["payment"],
                    status_id=inv["status_id"], notes=inv["notes"], is_confirmed=inv["is_confirmed"],
                    dd_status_time=inv["status_time"], doc_num_int=inv["doc_num"], base_id=deliver["id"],
                    transport_id=deliver["transport_id"], create_invoice_index=0, gps_lat=inv["gps_lat"],
                    gps_lng=inv["gps_lng"], credit_narushitel=inv["credit"])

    def move(self, table, q):
        item = table.get(int(q.get("id", 0)))
        if item is None:
            return "ERROR"
        item["date"] = datetime.date(*map(int, q["to_date"].split("-")))
        return "OK"


def page(state, name, q, body):
    """Answers one page: (content type, text); NotFound gives 404, PermissionError 403."""
    deliver = state.deliver(q)
    if name == "login.php":
        if q.get("imei") not in state.delivers:
            raise PermissionError("unknown device")
        return "json", [{"deliver_id": str(state.delivers[q["imei"]]["id"])}]
    if name == "add.php":
        add(state, json.loads(body or "[]"))
        return "text", "OK"
    if name == "inv.php":
        return "json", [state.invoice_json(i, deliver) for i in state.today_invoices(deliver and deliver["id"])]
    if name == "inv_list.php":
        return "json", [state.line_json(line) for i in state.today_invoices(deliver and deliver["id"])
                        for line in state.lines_of(i["id"])]
    if name == "ticket.php":
        return "json", [dict({k: t[k] for k in ("id", "client_id", "notes", "pay_1", "pay_2", "pay_3", "pay_cur",
                                                "pay_rate", "pay_ret")}, dolg=state.clients[t["client_id"]]["dolg"])
                        for t in state.tickets.values()
                        if deliver and t["deliver_id"] == deliver["id"] and t["date"] == datetime.date.today()]
    if name == "prod.php":
        return "json", [{k: p[k] for k in ("id", "name", "grp_name", "price")} for p in state.products.values()]
    if name == "client.php":
        return "json", [{k: c[k] for k in ("id", "name", "address", "dolg")} for c in state.clients.values()]
    if name == "equip.php":
        return "json", [{k: e[k] for k in ("equip_id", "equip_name", "qty", "out_id")}
                        for e in state.equipment if str(e["client_id"]) == q.get("client_id")]
    if name == "add_equip.php":
        for e in state.equipment:
            if [str(e[k]) for k in ("client_id", "equip_id", "out_id")] == [q.get(k) for k in ("client_id", "equip_id", "out_id")]:
                e["qty"] = int(q["qty"])
                return "text", "OK"
        raise NotFound()
    if name == "add_return.php":
        if int(q.get("client_id", 0)) not in state.clients:
            raise NotFound()
        state.returns.append(dict(client_id=int(q["client_id"]), deliver_id=q.get("base_id"),
                                  date=datetime.date.today()))
        return "text", "OK"
    if name == "inv_tomorrow.php":
        return "text", state.move(state.invoices, q)
    if name == "pay_tomorrow.php":
        return "text", state.move(state.tickets, q)
    if name in VIEWS:
        return "html", VIEWS[name](state, q, deliver)
    raise NotFound()


def add(state, items):
    """add.php: the app's invoices (type 1), their lines (2) and payments (3)."""
    for item in items:
        if item["type"] == 1 and item["id"] in state.invoices:
            state.invoices[item["id"]].update(status_id=item["status_id"], notes=item.get("notes", ""),
                                              payment=item["payment"], status_time=item.get("status_time", ""))
            # invoices reloaded from inv.php come back with 0, 0: that keeps the recorded position
            if item["gps_latitude"] or item["gps_longitude"]:
                state.invoices[item["id"]].update(del_gps_lat=item["gps_latitude"], del_gps_lng=item["gps_longitude"])
        elif item["type"] == 2 and state.lines.get(item["id"], {}).get("invoice_id") == item["invoice_id"]:
            state.lines[item["id"]].update(return_qty=item["return_qty"], status_id=item["status_id"])
        elif item["type"] == 2 and item["invoice_id"] in state.invoices:
            # a line added on the phone, under an id that may be another invoice's line here
            line_id = max(state.lines) + 1 if item["id"] in state.lines else item["id"]
            state.add_line(line_id, item["invoice_id"], item["product_id"], item["qty"], item["price"])
            state.lines[line_id].update(return_qty=item["return_qty"], status_id=item["status_id"])
        elif item["type"] == 3:
            # The app sends all of its payments at every sync, and makes a ticket's or an invoice's
            # payment row anew: a payment counts once, by its ticket, else its invoice, else its id.
            key = (("ticket", item["ticket_id"]) if item.get("ticket_id") else ("invoice", item["inv_id"])
                   if item.get("inv_id") else (item.get("imei"), item["id"]))
            before = state.payments.get(key, {"pay_all": 0})["pay_all"]
            state.payments[key] = item
            if item["client_id"] in state.clients:
                state.clients[item["client_id"]]["dolg"] -= item["pay_all"] - before
            if item.get("ticket_id") in state.tickets:
                state.tickets[item["ticket_id"]].update({k: item[k] for k in ("pay_1", "pay_2", "pay_3", "pay_cur",
                                                                               "pay_rate", "pay_ret")})


def table(title, header, rows):
    cells = lambda tag, row: "<tr>" + "".join("<%s>%s</%s>" % (tag, html.escape(str(v)), tag) for v in row) + "</tr>"
    return ("<!DOCTYPE html><html><head><meta charset='utf-8'><title>%s</title></head><body><h3>%s</h3><table border='1'>"
            % (html.escape(title), html.escape(title)) + cells("th", header) + "".join(cells("td", r) for r in rows)
            + "</table></body></html>")


def view_report(state, q, deliver):
    rows, totals = [], [0, 0, 0]
    for i in state.today_invoices(deliver and deliver["id"]):
        lines = state.lines_of(i["id"])
        summ = sum(line["qty"] * line["price"] for line in lines)
        ret = sum(line["return_qty"] * line["price"] for line in lines)
        rows.append([i["doc_num"], state.clients[i["client_id"]]["name"], STATUS[i["status_id"]], summ, ret, i["payment"]])
        totals = [totals[0] + summ, totals[1] + ret, totals[2] + i["payment"]]
    paid = sum(p["pay_all"] for p in state.payments.values() if p["deliver_id"] == q.get("deliver_id"))
    rows.append(["", "Total", "", totals[0], totals[1], totals[2]])
    rows.append(["", "Payments received", "", "", "", paid])
    return table("Report: %s" % (deliver["name"] if deliver else "?"), ["No", "Client", "Status", "Sum", "Returned", "Paid"], rows)


def view_akt(state, q, deliver):
    client = state.clients.get(int(q.get("client_id", 0)))
    if client is None:
        raise NotFound()
    rows = [[i["date"], "invoice %d" % i["doc_num"],
             sum((line["qty"] - line["return_qty"]) * line["price"] for line in state.lines_of(i["id"]))]
            for i in state.invoices.values() if i["client_id"] == client["id"]]
    rows += [[p["curdate"], "payment", -p["pay_all"]] for p in state.payments.values() if p["client_id"] == client["id"]]
    rows.append(["", "Balance", client["dolg"]])
    return table("Reconciliation: %s" % client["name"], ["Date", "Document", "Sum"], rows)


def view_map(state, q, deliver):
    rows = [[state.clients[i["client_id"]]["name"], i["gps_lat"], i["gps_lng"], i["del_gps_lat"], i["del_gps_lng"]]
            for i in state.today_invoices(deliver and deliver["id"])]
    return table("Map", ["Client", "Lat", "Lng", "Delivered at lat", "Delivered at lng"], rows)


def view_qarz(state, q, deliver):
    mine = {i["client_id"] for i in state.invoices.values() if deliver and i["deliver_id"] == deliver["id"]}
    mine |= {t["client_id"] for t in state.tickets.values() if deliver and t["deliver_id"] == deliver["id"]}
    rows = [[c["id"], c["name"], c["address"], c["dolg"]] for c in state.clients.values() if c["id"] in mine and c["dolg"] > 0]
    rows.append(["", "Total", "", sum(r[3] for r in rows)])
    return table("Debts", ["Id", "Client", "Address", "Debt"], rows)


VIEWS = {"view_report.php": view_report, "view_akt.php": view_akt, "view_map.php": view_map, "view_qarz.php": view_qarz}
TYPES = {"json": "application/json", "text": "text/plain", "html": "text/html"}


class Handler(BaseHTTPRequestHandler):
    def answer(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        code, kind, text = 200, "text", ""
        try:
            if "/esale_deliver/" not in url.path:
                raise NotFound()
            with state.lock:
                kind, text = page(state, url.path.split("/esale_deliver/", 1)[1], q, body)
            if kind == "json":
                text = json.dumps(text, ensure_ascii=False)
        except NotFound:
            code, text = 404, "not found"
        except PermissionError as e:
            code, text = 403, str(e)
        except (ValueError, KeyError, TypeError) as e:
            code, text = 400, "bad request: %r" % e
        data = text.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", TYPES[kind] + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = answer

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    seed_path = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json")
    with open(seed_path, encoding="utf-8") as f:
        state = State(json.load(f))
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
