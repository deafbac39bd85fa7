#!/usr/bin/env python3
"""Stand-in for the event server that the validation app talks to (not the real service).

HTTPS on localhost with a self-signed certificate, data from a seed file, state kept in memory
and changed by the app's posts.

  python3 stubs/event_server.py PORT SEED.json [CERT_DIR]   serve (CERT_DIR defaults to target/stub)
  python3 stubs/event_server.py --make-cert CERT_DIR        only write cert.pem, key.pem and
                                                            truststore.p12 (password changeit)
"""
import datetime
import json
import os
import ssl
import subprocess
import sys
import threading
import time
import zoneinfo
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

BASE = '/api/v4/validation/'
APP_TYPES = ('validator_code', 're_validator_code', 'soccer_validator_code', 'box_validator_code')
TICKET_FIELDS = ('code', 'folio', 'location', 'row', 'number', 'full_name', 'rut')


def make_cert(folder):
    """Writes a self-signed certificate for localhost and 127.0.0.1, and a trust store holding it."""
    os.makedirs(folder, exist_ok=True)
    cert, key, store = (os.path.join(folder, n) for n in ('cert.pem', 'key.pem', 'truststore.p12'))
    if not os.path.exists(cert):
        subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '3650',
                        '-keyout', key, '-out', cert, '-subj', '/CN=localhost',
                        '-addext', 'subjectAltName=DNS:localhost,IP:127.0.0.1'],
                       check=True, capture_output=True)
    if not os.path.exists(store):
        subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', 'stub', '-file', cert,
                        '-keystore', store, '-storetype', 'PKCS12', '-storepass', 'changeit'],
                       check=True, capture_output=True)
    return cert, key


class Event:
    """The event's data and what the app's posts change, guarded by one lock."""

    def __init__(self, seed):
        self.seed = seed
        self.lock = threading.Lock()
        # used[kind][ticket code] = {'created_at', 'devise_id'}; re-validations are kept apart.
        self.used = {'validation': {}, 'revalidation': {}}
        self.histories = []
        self.confirmed = list(seed['confirmed_coupons'])

    def ticket(self, code):
        code = code.strip().lower()
        return next((t for t in self.seed['tickets'] if t['code'].lower() == code or t['rut'].lower() == code), None)

    def clock(self, validator, seconds):
        zone = zoneinfo.ZoneInfo(validator['time_zone'])
        return datetime.datetime.fromtimestamp(seconds, zone).strftime('%H:%M')


def page(key, items, query):
    """The slice that limit and offset ask for; past the end, success false and an empty list."""
    limit = int(query.get('limit', ['10000'])[0])
    offset = int(query.get('offset', ['0'])[0])
    return {'success': offset < len(items), key: items[offset:offset + limit]}


class Handler(BaseHTTPRequestHandler):
    event = None

    def log_message(self, fmt, *args):
        sys.stderr.write('stub: ' + fmt % args + '\n')

    def reply(self, body, status=200):
        data = json.dumps(body).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        length = int(self.headers.get('Content-Length') or 0)
        return json.loads(self.rfile.read(length) or b'null')

    def do_GET(self):
        self.route('GET')

    def do_POST(self):
        self.route('POST')

    def route(self, method):
        url = urlparse(self.path)
        parts = url.path[len(BASE):].strip('/').split('/') if url.path.startswith(BASE) else []
        if len(parts) < 2 or parts[0] not in APP_TYPES:
            return self.reply({'success': False, 'message': 'Ruta desconocida'}, 404)
        app, code, action = parts[0], parts[1], '/'.join(parts[2:])
        validator = self.event.seed['validators'].get(code)
        if validator is None:
            return self.reply({'success': False, 'message': 'Ingreso Inválido'}, 200 if not action else 404)
        query = parse_qs(url.query)
        handler = getattr(self, (method + '_' + (action or 'login')).lower(), None)
        if handler is None:
            return self.reply({'success': False, 'message': 'Ruta desconocida'}, 404)
        with self.event.lock:
            self.reply(handler(app, code, validator, query))

    def kind(self, app):
        return 'revalidation' if app == 're_validator_code' else 'validation'

    def get_login(self, app, code, validator, query):
        if validator['type'] != app:
            return {'success': False, 'message': 'Ingreso Inválido'}
        return {'success': True, 'message': validator['title'], 'time_zone': validator['time_zone'],
                'panic_button': validator.get('panic_button', False),
                'skip_101_102': validator.get('skip_101_102', False)}

    def ticket_reply(self, app, validator, body, mark, device):
        ticket = self.event.ticket(str(body.get('code', '')))
        if ticket is None:
            return {'success': False, 'message': 'Código no encontrado'}
        fields = {k: ticket[k] for k in TICKET_FIELDS}
        used = self.event.used[self.kind(app)].get(ticket['code'])
        if used is not None:
            return dict(fields, success=False, message=self.event.clock(validator, used['created_at']))
        if mark:
            self.event.used[self.kind(app)][ticket['code']] = {'created_at': int(time.time()), 'devise_id': device}
        return dict(fields, success=True, message='Validación correcta' if mark else 'Disponible')

    def post_validate(self, app, code, validator, query):
        return self.ticket_reply(app, validator, self.body(), True, query.get('device_id', [''])[0])

    def post_get_status(self, app, code, validator, query):
        return self.ticket_reply(app, validator, self.body(), False, None)

    def get_event_codes(self, app, code, validator, query):
        items = self.event.seed['coupons'] if app == 'box_validator_code' else self.event.seed['tickets']
        return page('tickets', items, query)

    def get_get_codes_quantity(self, app, code, validator, query):
        return {'success': True, 'quantity': len(self.event.seed['tickets'])}

    def get_get_codes(self, app, code, validator, query):
        reply = page('codes', self.event.seed['tickets'], query)
        codes = {}
        for t in reply['codes']:
            codes.setdefault(t['folio'], {}).setdefault(t['ticket_type'], []).append(
                {'code': t['code'], 'status': t['status'], 'ticket_id': t['ticket_id'], 'rut': t['rut'],
                 'full_name': t['full_name'], 'ticket': t['ticket_type'], 'location': t['location'],
                 'row': t['row'], 'number': t['number']})
        return dict(reply, codes=codes)

    def get_get_coupons_quantity(self, app, code, validator, query):
        return {'success': True, 'quantity': len(self.event.seed['coupons'])}

    def get_tickets_date_ranges(self, app, code, validator, query):
        return {'success': True, 'tickets_date_ranges': self.event.seed['date_ranges']}

    def get_get_last_update_validation_permissions(self, app, code, validator, query):
        return {'success': True, 'updated_at': self.event.seed['updated_at']}

    def get_get_validation_permissions(self, app, code, validator, query):
        return {'success': True, 'ticket_permissions': self.event.seed['permissions'],
                'updated_at': self.event.seed['updated_at'],
                'validation_option': validator['validation_option'], 'validator_name': validator['name']}

    def get_get_confirmed_coupons_quantity(self, app, code, validator, query):
        return {'success': True, 'quantity': len(self.event.confirmed)}

    def get_get_confirmed_coupons(self, app, code, validator, query):
        return page('coupons', self.event.confirmed, query)

    def validated(self, app):
        used = self.event.used[self.kind(app)]
        return [{'code': c, 'created_at': u['created_at'], 'rut': self.event.ticket(c)['rut'],
                 'devise_id': u['devise_id'] or ''} for c, u in used.items()]

    def get_get_validated_codes_quantity(self, app, code, validator, query):
        return {'success': True, 'quantity': len(self.validated(app))}

    def get_get_validated_codes(self, app, code, validator, query):
        return page('codes', self.validated(app), query)

    def counter_histories(self, code):
        return [h for h in self.event.histories if h['validator_code'] == code]

    def get_get_counter_histories_quantity(self, app, code, validator, query):
        return {'success': True, 'quantity': len(self.counter_histories(code))}

    def get_get_counter_histories(self, app, code, validator, query):
        return page('histories', self.counter_histories(code), query)

    def post_register_counter_history(self, app, code, validator, query):
        device = query.get('devise', [''])[0]
        for h in self.body():
            self.event.histories.append({'code': h['code'], 'validator_code': code, 'captured_at': h['captured_at'],
                                         'sale_detail_id': 0, 'is_valid': h['is_valid'], 'devise_id': device,
                                         'description': h.get('description') or ''})
            ticket = self.event.ticket(h['code'])
            used = self.event.used[self.kind(app)]
            if h['is_valid'] == 1 and ticket is not None and ticket['code'] not in used:
                used[ticket['code']] = {'created_at': h['captured_at'], 'devise_id': device}
        return {'success': True}

    def post_validate_burned_coupons(self, app, code, validator, query):
        for c in self.body():
            self.event.confirmed.append({'code': c['code'], 'created_at': c['captured_at']})
        return {'success': True}

    def get_soccer_banned_ruts(self, app, code, validator, query):
        banned = self.event.seed['banned_ruts']
        if query.get('rut_version', ['0'])[0] == banned['version']:
            return {'success': True, 'version': banned['version']}
        return {'success': True, 'version': banned['version'], 'ruts': banned['ruts']}


def main(args):
    if args[:1] == ['--make-cert']:
        make_cert(args[1])
        return
    port, seed = int(args[0]), args[1]
    cert, key = make_cert(args[2] if len(args) > 2 else 'target/stub')
    with open(seed, encoding='utf-8') as f:
        Handler.event = Event(json.load(f))
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print('event server stand-in on https://localhost:%d' % port, flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main(sys.argv[1:])
