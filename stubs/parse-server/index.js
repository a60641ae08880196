// Stand-in for the hosted Parse service that the app talks to: parse-server on this machine's
// PostgreSQL, files on disk, cloud code in cloud/main.js. Started and stopped by server.sh.
const express = require('express');
const fs = require('fs');
const https = require('https');
const path = require('path');
const { ParseServer } = require('parse-server');
const FileSystemAdapter = require('@parse/fs-files-adapter').default;

const port = Number(process.env.PARSE_PORT || 1337);
const appId = process.env.PARSE_APP_ID || 'sweat-local';
const masterKey = process.env.PARSE_MASTER_KEY || 'sweat-local-master';
const linkPort = Number(process.env.BRANCH_PORT || 1338);

async function main() {
  const server = new ParseServer({
    appId,
    masterKey,
    clientKey: '',
    databaseURI: process.env.PARSE_DATABASE_URI,
    serverURL: `http://localhost:${port}/parse`,
    publicServerURL: `http://localhost:${port}/parse`,
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    // Files are kept under files/ in the folder the server runs in.
    filesAdapter: new FileSystemAdapter(),
    allowClientClassCreation: true,
    // As on the hosted service: users are readable by all and can be found by email (sign-up
    // checks whether an address is taken).
    enforcePrivateUsers: false,
    protectedFields: { _User: { '*': [] } },
    protectedFieldsOwnerExempt: false,
    // Sign-up uploads the new user's photo before the user exists.
    fileUpload: { enableForPublic: true },
    appName: 'Sweat',
    emailAdapter: require('./mail-adapter'),
    push: { adapter: require('./push-adapter') },
    logLevel: 'warn',
  });
  await server.start();
  const app = express();
  // The hosted service took pushes from signed-in users; parse-server takes them only with the
  // master key, so a push that carries a valid session is passed on with it.
  app.post('/parse/push', async (req, res, next) => {
    const session = req.get('X-Parse-Session-Token');
    if (session) {
      const me = await fetch(`http://localhost:${port}/parse/users/me`, {
        headers: { 'X-Parse-Application-Id': appId, 'X-Parse-Client-Key': '', 'X-Parse-Session-Token': session },
      });
      if (me.ok) {
        req.headers['x-parse-master-key'] = masterKey;
      }
    }
    next();
  });
  app.use('/parse', server.app);
  app.listen(port, 'localhost', () => console.log(`parse-server listening on ${port}`));

  // The link service, on https with the certificate that server.sh makes for localhost.
  const links = express();
  links.use('/branch', require('./branch')(`https://localhost:${linkPort}/branch/`));
  const tls = { key: fs.readFileSync(process.env.LINK_TLS_KEY), cert: fs.readFileSync(process.env.LINK_TLS_CERT) };
  https.createServer(tls, links).listen(linkPort, 'localhost', () => console.log(`links on ${linkPort}`));
}

main().catch((err) => {
  console.error(err);
  process.exit(1);
});
