#!/usr/bin/env bash
# Starts or stops a real FTP server (Debian's vsftpd) on 127.0.0.1:21 for /textupload, with the local user
# config.common.ftp_username / ftp_password (basp / basp123); installs vsftpd and adds the user when missing.
# Needs root. Usage, from the repo root: bin/ftp.sh start | stop
set -e
cd "$(dirname "$0")/.."
run=$PWD/target/run
mkdir -p $run
case "$1" in
start)
    command -v vsftpd > /dev/null || [ -x /usr/sbin/vsftpd ] \
        || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq vsftpd > /dev/null; }
    id basp > /dev/null 2>&1 || useradd -m -s /bin/bash basp
    echo basp:basp123 | chpasswd
    mkdir -p /var/run/vsftpd/empty
    printf '%s\n' listen=YES listen_address=127.0.0.1 background=NO anonymous_enable=NO local_enable=YES \
        write_enable=YES local_umask=022 seccomp_sandbox=NO pam_service_name=vsftpd \
        secure_chroot_dir=/var/run/vsftpd/empty pasv_min_port=30000 pasv_max_port=30100 > $run/vsftpd.conf
    /usr/sbin/vsftpd $run/vsftpd.conf > $run/vsftpd.log 2>&1 &
    echo $! > $run/vsftpd.pid
    for i in $(seq 20); do (echo > /dev/tcp/127.0.0.1/21) 2>/dev/null && exit 0; sleep 0.5; done
    echo "vsftpd did not start, see $run/vsftpd.log" >&2; exit 1
    ;;
stop)
    [ -f $run/vsftpd.pid ] && kill $(cat $run/vsftpd.pid) 2>/dev/null || true
    rm -f $run/vsftpd.pid
    ;;
*)
    echo "usage: $0 start|stop" >&2; exit 2
    ;;
esac
